package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.Map;

/**
 * A document that failed (exception set) or has attributes that could not be converted
 * (badAttrs), given to a FtsBadDocumentResolver.
 */
@Dto
public class FtsBadDocument {
	public FtsDocument doc;
	public FtsDocset docset;
	/**
	 * Attribute id to the error of its conversion.
	 */
	public Map<String, Exception> badAttrs;
	public Exception exception;
}
