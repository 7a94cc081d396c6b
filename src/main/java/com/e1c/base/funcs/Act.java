package com.e1c.base.funcs;

/**
 * An action without arguments that may throw.
 */
@FunctionalInterface
public interface Act {
	void run() throws Exception;
}
