package com.e1c.fts.api.model;

import java.io.OutputStream;

public interface IFtsResultWriter {

	/**
	 * Enumerates the found documents; the results are not closed.
	 */
	void writeResults(OutputStream stream, FtsResults results);
}
