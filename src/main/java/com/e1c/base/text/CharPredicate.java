/*
 * A yes-or-no test on a single primitive char.
 */
package com.e1c.base.text;

@FunctionalInterface
public interface CharPredicate {

	boolean test(char ch);
}
