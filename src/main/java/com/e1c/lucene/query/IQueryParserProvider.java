package com.e1c.lucene.query;

import org.apache.lucene.analysis.Analyzer;

/**
 * Gives query parsers that analyze query words with the given analyzer.
 */
public interface IQueryParserProvider {

	IQueryParser getQueryParser(Analyzer analyzer);
}
