/*
 * Reads a fragments query, which names found documents, from a stream.
 */
package com.e1c.fts.api.model;

import java.io.InputStream;

public interface IFtsFragmentsQueryReader {

	FtsFragmentsQuery readFragmentsQuery(InputStream stream);
}
