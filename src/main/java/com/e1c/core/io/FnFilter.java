package com.e1c.core.io;

/**
 * Selects entries of a folder by the folder path and the entry name.
 */
@FunctionalInterface
public interface FnFilter {
	boolean accept(String folder, String name);
}
