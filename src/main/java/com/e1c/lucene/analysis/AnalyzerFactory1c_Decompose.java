package com.e1c.lucene.analysis;

import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;

/**
 * The standard analysis that also splits compound words when indexing: "ПриходнаяНакладная"
 * gives "ПриходнаяНакладная", "Приходная" and "Накладная", "ABC123" gives "ABC123", "ABC" and "123".
 * The whole word is kept, so queries need no splitting and use the standard analysis.
 */
@IsFactory
@Stateless
public class AnalyzerFactory1c_Decompose extends AnalyzerFactory1c_Standard
{
	protected static final int decomposeFlags = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
		| WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
		| WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
		| WordDelimiterGraphFilter.SPLIT_ON_NUMERICS
		| WordDelimiterGraphFilter.PRESERVE_ORIGINAL;

	@Override
	protected TokenStream decompose(TokenStream source, boolean forIndexing)
	{
		if (!forIndexing) {
			return source;
		}
		// The index can not hold a token graph, so the parts are flattened onto positions.
		return new FlattenGraphFilter(new WordDelimiterGraphFilter(source, decomposeFlags, null));
	}
}
