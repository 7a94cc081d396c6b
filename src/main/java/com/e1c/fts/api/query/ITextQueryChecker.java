package com.e1c.fts.api.query;

/**
 * Checks a query against a text without an index.
 */
public interface ITextQueryChecker
{
	/**
	 * Match score; 0 or less means no match, 1 a full match.
	 */
	float check(String text, IBaseTextQuery query);
}
