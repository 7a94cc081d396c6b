package com.e1c.base.collection;

/**
 * A source that knows how many items it has (or, for an enumeration, had when it started).
 */
public interface IKnownSize {

	int knownSize();

	default long knownSizeLong() {
		return knownSize();
	}
}
