package com.e1c.fts.api.model;

import com.e1c.base.collection.CloseableEnumeration;

import java.util.Objects;

/**
 * Documents for one index under one schema. The documents may be read lazily from a stream, so
 * they are enumerated once, and closing the docset closes them.
 */
public class FtsDocset implements AutoCloseable {
	public final String id;
	public final IFtsDocSchema schema;
	public final CloseableEnumeration<FtsDocument> docs;

	public FtsDocset(String id, IFtsDocSchema schema, CloseableEnumeration<FtsDocument> docs) {
		this.id = id;
		this.schema = Objects.requireNonNull(schema);
		this.docs = Objects.requireNonNull(docs);
	}

	@Override
	public void close() {
		docs.close();
	}
}
