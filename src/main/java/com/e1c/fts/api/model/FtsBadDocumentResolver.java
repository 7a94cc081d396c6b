package com.e1c.fts.api.model;

/**
 * Decides about a bad document: return it to keep it, return another document to process that one
 * instead, return null to skip it, or throw to stop indexing the docset.
 */
@FunctionalInterface
public interface FtsBadDocumentResolver {

	FtsBadDocument apply(FtsBadDocument doc);
}
