package com.e1c.base.collection;

/**
 * An enumeration that can pass over items without reading them.
 */
public interface ICanSkip {

	/** Skips up to count items and returns how many were skipped. */
	long skip(long count);
}
