package com.e1c.core.io;

import java.util.Objects;

/**
 * A path found by a path pattern: relativePath holds the real name of each pattern level, below
 * the folder where the search started.
 */
public class PathByPattern {
	public final String[] relativePath;

	public PathByPattern(String[] relativePath) {
		this.relativePath = Objects.requireNonNull(relativePath);
	}

	@Override
	public String toString() {
		return Fn.buildPath(relativePath);
	}
}
