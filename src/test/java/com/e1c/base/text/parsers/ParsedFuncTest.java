/*
 * Parses "name(args)" text and checks the name, the split of arguments, typed reads with defaults,
 * and which malformed inputs throw.
 */
package com.e1c.base.text.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.exception.ParseException;

import java.util.Arrays;

import org.junit.Test;

public class ParsedFuncTest {

	@Test
	public void nameAndSeveralArgs() {
		ParsedFunc<FuncArgs> f = ParsedFunc.parse("idx(a, b ,c(d,e),)");
		assertEquals("idx", f.name);
		// Arguments are trimmed, a nested call stays one argument, and a trailing comma adds an
		// empty one.
		assertEquals(Arrays.asList("a", "b", "c(d,e)", ""), f.value.funcArgs);
	}

	@Test
	public void noArgs() {
		// A bare name and empty parentheses both give no arguments.
		assertTrue(ParsedFunc.parse("file").value.funcArgs.isEmpty());
		ParsedFunc<FuncArgs> f = ParsedFunc.parse("start()");
		assertEquals("start", f.name);
		assertTrue(f.value.funcArgs.isEmpty());
	}

	@Test
	public void typedArgsWithDefaults() {
		// The type of the default picks the result type; 5000000000 is above the int range, so it
		// is read with a Long default.
		FuncArgs args = ParsedFunc.parse("f(10, FALSE, 5000000000, db1, )").value;
		assertEquals(Integer.valueOf(10), args.getArg(0, -1));
		assertEquals(Boolean.FALSE, args.getArg(1, true));
		assertEquals(Long.valueOf(5000000000L), args.getArg(2, -1L));
		assertEquals("db1", args.getArg(3, ""));
		// blank text and a missing argument give the default
		assertEquals(Integer.valueOf(-1), args.getArg(4, -1));
		assertEquals(Integer.valueOf(7), args.getArg(5, 7));
	}

	@Test(expected = IllegalFormatException.class)
	public void badTypedArgFails() {
		// Text that cannot be converted to the default's type throws IllegalFormatException rather
		// than returning the default.
		ParsedFunc.parse("take(ten)").value.getArg(0, -1);
	}

	@Test(expected = ParseException.class)
	public void missingCloseFails() {
		ParsedFunc.parse("take(10");
	}

	@Test(expected = ParseException.class)
	public void emptyNameFails() {
		// A call with no name before the parenthesis is rejected.
		ParsedFunc.parse("(10)");
	}
}
