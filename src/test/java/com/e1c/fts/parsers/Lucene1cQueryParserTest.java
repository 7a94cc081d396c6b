/*
 * Parses query text with a StandardAnalyzer and the default parser config, then compares the
 * printed Lucene query with the expected string. Unfielded words go to content, and both unfielded
 * and fielded words are lowercased. AND, && and + make clauses required, NOT and - make them
 * prohibited, and OR leaves them optional.
 */
package com.e1c.fts.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.e1c.fts.api.exception.FtsParseException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.junit.Test;

/**
 * The main forms of the query language and its syntax errors.
 */
public class Lucene1cQueryParserTest {

	final Lucene1cQueryParser parser = new Lucene1cQueryParser(new StandardAnalyzer(), new Lucene1cParserConfig(),
		new Lucene1cParserDeps());

	void check(String text, String expected) {
		assertEquals(text, expected, parser.parseQuery(text).resultQuery.toString());
	}

	@Test
	public void parsesMainForms() {
		check("Apples", "content:apples");
		check("\"red apples\"", "content:\"red apples\"");
		check("apples AND pears", "+(content:apples) +(content:pears)");
		check("apples OR pears", "(content:apples) (content:pears)");
		check("apples NOT pears", "(content:apples) -(content:pears)");
		check("+apples -pears", "+(content:apples) -(content:pears)");
		check("(apples OR pears) && plums", "+((content:apples) (content:pears)) +(content:plums)");
		check("app*", "content:app*");
		check("ap?les", "content:ap?les");
		check("name:Alpha", "name:alpha");
		check("ref:[1 TO 5]", "ref:[1 TO 5]");
		check("ref:{1 TO 5}", "ref:{1 TO 5}");
		check("apples^2", "(content:apples)^2.0");
		check("\"red apples\"~3", "content:\"red apples\"~3");
		// A tilde with no number gives the phrase a slop of 10.
		check("\"red apples\"~", "content:\"red apples\"~10");
		// parseQuery reports the trailing .. .!. text in easterEgg.
		assertEquals(".. .!.", parser.parseQuery("apples .. .!.").easterEgg);
	}

	@Test
	public void rejectsMalformedText() {
		// Each text must throw FtsParseException: an unclosed group, a dangling AND, a wildcard
		// after only two letters (app* above parses), a leading wildcard and an unclosed range.
		for (String text : new String[] { "(apples", "apples AND", "ap*", "*apples", "ref:[1 TO" }) {
			try {
				parser.parseQuery(text);
				fail(text);
			} catch (FtsParseException e) {
				// expected
			}
		}
	}
}
