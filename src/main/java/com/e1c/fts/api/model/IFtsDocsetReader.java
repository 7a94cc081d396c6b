package com.e1c.fts.api.model;

import java.io.InputStream;

public interface IFtsDocsetReader {

	/**
	 * Reads the docset header at once and the documents while they are enumerated; closing the
	 * docset ends reading.
	 */
	FtsDocset createDocset(InputStream stream);
}
