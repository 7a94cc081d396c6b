package com.e1c.core.io;

/**
 * A path found by a path pattern: relativePath holds the real name of each pattern level, below
 * the folder where the search started.
 */
public class PathByPattern {
	public final String[] relativePath;

	public PathByPattern(String[] relativePath) {
		this.relativePath = relativePath;
	}
}
