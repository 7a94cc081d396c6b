/*
 * Reads a request to remove whole indices or documents from a stream.
 */
package com.e1c.fts.api.model;

import java.io.InputStream;

public interface IFtsDocsRemoveReader {

	FtsDocsRemove readRemove(InputStream stream);
}
