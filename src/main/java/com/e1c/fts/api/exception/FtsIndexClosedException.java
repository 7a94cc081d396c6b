package com.e1c.fts.api.exception;

import com.e1c.base.Opt;

/**
 * The index was closed, or its files were closed under a running operation.
 */
public class FtsIndexClosedException extends FtsObjectClosedException {

	private static final long serialVersionUID = 1L;

	public FtsIndexClosedException(Opt<String> indexName) {
		this(indexName, null);
	}

	public FtsIndexClosedException(Opt<String> indexName, Throwable cause) {
		super(makeMessage(indexName), cause);
	}

	protected static String makeMessage(Opt<String> indexName) {
		String name = indexName.firstOrDefault(null);
		return name == null ? "Index is closed." : "Index '" + name + "' is closed.";
	}
}
