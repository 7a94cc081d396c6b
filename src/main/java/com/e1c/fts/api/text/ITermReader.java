package com.e1c.fts.api.text;

import com.e1c.base.collection.ILineList;
import com.e1c.meta.ReturnNull;

import java.util.function.Predicate;

/**
 * Splits text into terms with an analyzer.
 */
public interface ITermReader
{
	ILineList<AdjustedTerm> getTerms(String text);

	/**
	 * Terms of the part of text that starts at start; the segments point into the whole text.
	 */
	ILineList<AdjustedTerm> getTerms(String text, int start, int length);

	/**
	 * The first term of text, analyzed as the given field, that the filter accepts.
	 */
	@ReturnNull
	AdjustedTerm getFirstTerm(String text, String field, Predicate<AdjustedTerm> filter);
}
