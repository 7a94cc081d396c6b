package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsBadDocument;

/**
 * A document could not be adjusted to its docset schema.
 */
public class FtsAdjustDocumentException extends FtsBadDocumentException {

	private static final long serialVersionUID = 1L;

	public FtsAdjustDocumentException(FtsBadDocument badDocument, Exception cause) {
		super(badDocument, cause);
	}
}
