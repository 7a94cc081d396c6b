package com.e1c.core.collection;

/**
 * Ways to pick a bucket for a hash.
 */
public enum BucketIndex {
	/** The hash modulo the bucket count, never negative. */
	Mod;

	public int getIndex(int bucketCount, int hash) {
		return Math.floorMod(hash, bucketCount);
	}
}
