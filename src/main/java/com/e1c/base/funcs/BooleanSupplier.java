package com.e1c.base.funcs;

/**
 * A condition that may throw.
 */
@FunctionalInterface
public interface BooleanSupplier {
	boolean getAsBoolean() throws Exception;
}
