package com.e1c.base.io;

import com.e1c.base.exception.IllegalFormatException;

/**
 * Turns any name into a name that is safe for a file or folder, and back.
 * decodeName(encodeName(name)) always gives the name again.
 */
public interface IFileNameEncoder {
	String encodeName(String name);

	/**
	 * @throws IllegalFormatException if the file name was not made by encodeName
	 */
	String decodeName(String fileName) throws IllegalFormatException;
}
