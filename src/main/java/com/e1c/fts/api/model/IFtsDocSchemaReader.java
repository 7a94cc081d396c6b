package com.e1c.fts.api.model;

import java.io.InputStream;

public interface IFtsDocSchemaReader {

	/**
	 * The version is given by the caller (it is part of the file name), not read from the stream.
	 */
	IFtsDocSchema readSchema(InputStream stream, int version);
}
