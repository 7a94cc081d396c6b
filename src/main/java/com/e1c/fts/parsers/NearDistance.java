package com.e1c.fts.parsers;

import com.e1c.meta.Immutable;

/**
 * Distance of the near operator: the number of words allowed between the terms of a phrase and
 * whether they must keep their order (0 - any order).
 */
@Immutable
public class NearDistance {

	public final int dist;
	public final int ordered;

	public NearDistance(int dist, int ordered) {
		this.dist = dist;
		this.ordered = ordered;
	}
}
