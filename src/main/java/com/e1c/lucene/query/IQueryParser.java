package com.e1c.lucene.query;

/**
 * Turns a query text into a Lucene query.
 */
public interface IQueryParser {

	/**
	 * @throws com.e1c.fts.api.exception.FtsParseException when the text is not a valid query
	 */
	ParsedQuery parseQuery(String text);
}
