/*
 * Gives empty deps whose null suppliers leave the parser on its given analyzer.
 */
package com.e1c.fts.parsers;

import com.e1c.meta.IsFactory;

@IsFactory
public class Lucene1cParserDepsFactory {

	public Lucene1cParserDeps createLucene1cParserDeps(Lucene1cParserConfig cfg) {
		return new Lucene1cParserDeps();
	}
}
