/*
 * Writes one document schema into an output stream in serialized form.
 */
package com.e1c.fts.api.model;

import java.io.OutputStream;

public interface IFtsDocSchemaWriter {

	void writeSchema(OutputStream stream, IFtsDocSchema schema);
}
