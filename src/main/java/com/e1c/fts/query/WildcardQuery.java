/*
 * A query node that holds a wildcard pattern as text and prints it unchanged.
 */
package com.e1c.fts.query;

import java.util.Objects;

public class WildcardQuery extends TextQueryAbstract {

	public final String wildcard;

	public WildcardQuery(String wildcard) {
		this.wildcard = Objects.requireNonNull(wildcard);
	}

	@Override
	public String toString() {
		return wildcard;
	}
}
