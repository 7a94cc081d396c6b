/*
 * Error for a failed docset indexation; its message embeds the report's counts and times through
 * FtsIndexationReport.toString and keeps the cause.
 */
package com.e1c.fts.api.exception;

import com.e1c.fts.api.model.FtsIndexationReport;

public class FtsIndexationFailedException extends FtsException {

	private static final long serialVersionUID = 1L;

	public FtsIndexationFailedException(FtsIndexationReport report, Throwable cause) {
		super("Indexation failed. Report: " + report, cause);
	}
}
