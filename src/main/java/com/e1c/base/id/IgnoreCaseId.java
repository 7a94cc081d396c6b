package com.e1c.base.id;

import com.e1c.meta.Immutable;

import java.util.Locale;

/**
 * A text id compared without regard to letter case. toString gives the text as it was given.
 */
@Immutable
public final class IgnoreCaseId implements IOrderedId {

	protected final String id;
	protected final String key;

	public IgnoreCaseId(String id) {
		this.id = id;
		this.key = id.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
	}

	public static IgnoreCaseId of(String id) {
		return new IgnoreCaseId(id);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		return o instanceof IgnoreCaseId && key.equals(((IgnoreCaseId) o).key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	/** Sorts by the case-folded text. */
	@Override
	public int compareTo(IOrderedId o) {
		return key.compareTo(((IgnoreCaseId) o).key);
	}

	@Override
	public String toString() {
		return id;
	}
}
