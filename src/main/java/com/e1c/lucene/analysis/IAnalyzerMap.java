package com.e1c.lucene.analysis;

import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.meta.Threadsafe;

import org.apache.lucene.analysis.Analyzer;

/**
 * Analyzers of a database, one per purpose, built for the default languages of indexing and of
 * queries.
 */
@Threadsafe
public interface IAnalyzerMap
{
	Analyzer getDefaultAnalyzer(AnalyzePurpose purpose);

	/**
	 * The language the default analyzer of the purpose works with; LangCode.Empty when the
	 * analyzer has no language of its own (no stemming).
	 */
	LangCode getDefaultLanguage(AnalyzePurpose purpose);
}
