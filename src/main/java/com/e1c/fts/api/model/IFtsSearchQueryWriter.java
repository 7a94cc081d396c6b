/*
 * Writes a search query into an output stream in serialized form.
 */
package com.e1c.fts.api.model;

import java.io.OutputStream;

public interface IFtsSearchQueryWriter {

	void writeSearchQuery(OutputStream stream, FtsSearchQuery query);
}
