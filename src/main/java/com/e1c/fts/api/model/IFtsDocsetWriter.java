package com.e1c.fts.api.model;

import java.io.OutputStream;

public interface IFtsDocsetWriter {

	/**
	 * Enumerates the documents of the docset; it is not closed.
	 */
	void writeDocset(OutputStream stream, FtsDocset docset);
}
