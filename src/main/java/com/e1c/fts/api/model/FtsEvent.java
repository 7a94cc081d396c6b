package com.e1c.fts.api.model;

import com.e1c.fts.api.exception.FtsParseException;

/**
 * What indexing does with a document: add it, replace the documents with the same unique key, or
 * delete them.
 */
public enum FtsEvent {
	New,
	Update,
	Delete;

	/**
	 * Case-insensitive, e.g. "update" or "Delete".
	 */
	public static FtsEvent fromText(String text) {
		for (FtsEvent ev : values()) {
			if (ev.name().equalsIgnoreCase(text)) {
				return ev;
			}
		}
		throw new FtsParseException("Unknown document event: " + text);
	}
}
