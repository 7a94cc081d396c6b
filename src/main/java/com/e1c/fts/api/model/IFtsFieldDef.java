package com.e1c.fts.api.model;

/**
 * Definition of a text field in a document schema.
 */
public interface IFtsFieldDef {

	String getId();
}
