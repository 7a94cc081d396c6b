package com.e1c.lucene.text;

import com.e1c.base.collection.ILineList;
import com.e1c.base.text.TextSegment;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Reads the terms of a text with an analyzer. Words the analyzer drops (stop words) give no term.
 */
@Threadsafe
public class TermReader implements ITermReader {

	/**
	 * The field the text is analyzed as when no field is given.
	 */
	protected static final String DEFAULT_FIELD = "content";

	protected final Analyzer analyzer;

	public TermReader(Analyzer analyzer) {
		this.analyzer = Objects.requireNonNull(analyzer);
	}

	@Override
	public ILineList<AdjustedTerm> getTerms(String text) {
		return getTerms(text, 0, text.length());
	}

	@Override
	public ILineList<AdjustedTerm> getTerms(String text, int start, int length) {
		LineList<AdjustedTerm> terms = new LineList<>();
		readTerms(text, start, length, DEFAULT_FIELD, term -> {
			terms.add(term);
			return false;
		});
		return terms;
	}

	@Override
	@ReturnNull
	public AdjustedTerm getFirstTerm(String text, String field, Predicate<AdjustedTerm> filter) {
		AdjustedTerm[] found = new AdjustedTerm[1];
		readTerms(text, 0, text.length(), field, term -> {
			if (filter.test(term)) {
				found[0] = term;
				return true;
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Passes the terms of text[start, start + length) in order to the handler until it returns
	 * true. The segments of the terms point into the whole text.
	 */
	protected void readTerms(String text, int start, int length, String field, Predicate<AdjustedTerm> handler) {
		if (length <= 0) {
			return;
		}
		String part = text.substring(start, start + length);
		try (TokenStream ts = analyzer.tokenStream(field, part)) {
			CharTermAttribute termAttr = ts.addAttribute(CharTermAttribute.class);
			OffsetAttribute offsetAttr = ts.addAttribute(OffsetAttribute.class);
			ts.reset();
			boolean stop = false;
			while (!stop && ts.incrementToken()) {
				int from = offsetAttr.startOffset();
				TextSegment original = new TextSegment(text, start + from, offsetAttr.endOffset() - from);
				stop = handler.test(new AdjustedTerm(original, termAttr.toString()));
			}
			ts.end();
		} catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}
}
