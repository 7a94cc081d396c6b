/*
 * Not-found error carrying a fixed message about the absent data folder.
 */
package com.e1c.fts.api.exception;

public class FtsDataFolderNotFoundException extends FtsNotFoundException {

	private static final long serialVersionUID = 1L;

	public FtsDataFolderNotFoundException() {
		super("Data folder not found.");
	}
}
