/*
 * Reads a search query from an input stream into an FtsSearchQuery.
 */
package com.e1c.fts.api.model;

import java.io.InputStream;

public interface IFtsSearchQueryReader {

	FtsSearchQuery readSearchQuery(InputStream stream);
}
