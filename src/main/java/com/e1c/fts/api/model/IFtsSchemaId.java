package com.e1c.fts.api.model;

/**
 * Identifies one version of the document schema of an index.
 */
public interface IFtsSchemaId {

	String getIndexName();

	int getSchemaVersion();
}
