/*
 * Exception raised when indexing a docset stops at a bad document; its message gathers whatever is
 * known about the docset, the document's position, the failing attribute ids and the cause text.
 */
package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsBadDocument;

/**
 * Indexing of a docset stopped because of a document that failed or had bad attributes.
 */
public class FtsBadDocumentException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsBadDocumentException(FtsBadDocument badDocument, Exception cause) {
		super(makeMessage(badDocument, cause), cause);
	}

	/**
	 * Each part is appended only when present, e.g. docset d1, document 3, bad attribute price and
	 * cause boom give "Bad document. Docset id: d1. Document index: 3. Bad attributes: [price].
	 * Cause: boom".
	 */
	protected static String makeMessage(FtsBadDocument bd, Exception cause) {
		StringBuilder sb = new StringBuilder("Bad document.");
		if (bd.docset != null) {
			sb.append(" Docset id: ").append(bd.docset.id).append('.');
		}
		if (bd.doc != null) {
			sb.append(" Document index: ").append(bd.doc.index).append('.');
		}
		if (bd.badAttrs != null && !bd.badAttrs.isEmpty()) {
			sb.append(" Bad attributes: ").append(bd.badAttrs.keySet()).append('.');
		}
		if (cause != null && cause.getMessage() != null) {
			sb.append(" Cause: ").append(cause.getMessage());
		}
		return sb.toString();
	}
}
