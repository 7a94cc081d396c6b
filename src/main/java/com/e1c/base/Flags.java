package com.e1c.base;

import com.e1c.meta.Immutable;

import java.lang.reflect.Constructor;

/**
 * Immutable bit flags. A subclass names its flags as constants and has a constructor taking the
 * int bits; combining flags builds a new instance of the same subclass through that constructor.
 */
@Immutable
public class Flags<T extends Flags<T>> {

	public final int flags;

	public Flags(int flags) {
		this.flags = flags;
	}

	/** The flags of this and of other together; other itself when it holds them all. */
	public T or(T other) {
		return (flags | other.flags) == other.flags ? other : make(flags | other.flags);
	}

	/** This without the flags of other. */
	public T remove(T other) {
		return make(flags & ~other.flags);
	}

	/** Every bit of other is set here. Always true for an empty other. */
	public boolean hasAll(T other) {
		return (flags & other.flags) == other.flags;
	}

	/**
	 * Every bit of other is set here; an empty other matches only empty flags.
	 */
	public boolean hasExact(T other) {
		return other.flags == 0 ? flags == 0 : hasAll(other);
	}

	/**
	 * Returns this when the bits do not change, otherwise a new instance of the subclass.
	 */
	@SuppressWarnings("unchecked")
	protected T make(int newFlags) {
		if (newFlags == flags)
			return (T) this;
		try {
			Constructor<?> c = getClass().getDeclaredConstructor(int.class);
			c.setAccessible(true);
			return (T) c.newInstance(newFlags);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + getClass().getName(), e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || o.getClass() != getClass())
			return false;
		return flags == ((Flags<?>) o).flags;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode() * 31 + flags;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(0x" + Integer.toHexString(flags) + ")";
	}
}
