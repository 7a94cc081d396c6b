package com.e1c.fts.parsers;

import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;

/**
 * Analyzers of the parser: the strict one for quoted phrases, the stemming one for plain words.
 * A null supplier means the analyzer given to the parser.
 */
public class Lucene1cParserDeps {

	public Supplier<Analyzer> strictAnalyzer;
	public Supplier<Analyzer> stemAnalyzer;
}
