/*
 * Checks that combining and removing flags keeps the subclass type, how exact and all-of matching
 * treat an empty flag, and how a FlagsMap looks up names.
 */
package com.e1c.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagsTest {

	public static class Opts extends Flags<Opts> {
		public static final Opts None = new Opts(0);
		public static final Opts A = new Opts(1 << 0);
		public static final Opts B = new Opts(1 << 1);

		public Opts(int flags) {
			super(flags);
		}
	}

	@Test
	public void combineAndRemoveKeepTheSubclass() {
		Opts ab = Opts.A.or(Opts.B);
		assertEquals(Opts.class, ab.getClass());
		// A is bit 1 and B is bit 2, so their union holds 3.
		assertEquals(3, ab.flags);
		Opts b = ab.remove(Opts.A);
		assertEquals(Opts.class, b.getClass());
		assertEquals(Opts.B, b);
		// Removing a bit that is not set returns the same instance, not an equal copy.
		assertSame(Opts.None, Opts.None.remove(Opts.A));
	}

	@Test
	public void hasChecks() {
		Opts ab = Opts.A.or(Opts.B);
		assertTrue(ab.hasExact(Opts.A));
		assertTrue(ab.hasAll(Opts.A.or(Opts.B)));
		assertFalse(Opts.B.hasExact(Opts.A));
		// A lacks B's bit, so it does not hold every bit of A|B.
		assertFalse(Opts.A.hasAll(ab));
		// an empty flag matches exactly only empty flags, while every flags have all of it
		assertTrue(Opts.None.hasExact(Opts.None));
		assertFalse(Opts.A.hasExact(Opts.None));
		assertTrue(Opts.A.hasAll(Opts.None));
	}

	@Test
	public void flagsMapNames() {
		FlagsMap<Opts> map = new FlagsMap<>(Opts.None, m -> m.put("a", Opts.A));
		assertSame(Opts.A, map.get("a"));
		// An unknown name gives null rather than the none value.
		assertEquals(null, map.get("b"));
		assertSame(Opts.None, map.getNone());
	}
}
