package com.e1c.lucene.search;

import com.e1c.fts.parsers.Lucene1cParserConfig;
import com.e1c.fts.parsers.Lucene1cParserDeps;
import com.e1c.fts.parsers.Lucene1cQueryParser;
import com.e1c.lucene.query.IQueryParser;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Threadsafe;

import java.util.Objects;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;

/**
 * Parsers and highlighters made after the search engine config.
 */
@Threadsafe
@Immutable
@IsFactory
public class SearchToolsFactory
{
	protected final SearchEngineConfig cfg;

	public SearchToolsFactory(SearchEngineConfig cfg)
	{
		this.cfg = Objects.requireNonNull(cfg);
	}

	/**
	 * A parser of the search query language over the text fields of the config, analyzing every
	 * word with the given analyzer.
	 */
	public IQueryParser createQueryParser(Analyzer analyzer)
	{
		Lucene1cParserConfig parserCfg = new Lucene1cParserConfig();
		if (cfg.textFields != null && cfg.textFields.length > 0) {
			parserCfg.textFields = cfg.textFields;
		}
		if (cfg.contentField != null) {
			parserCfg.defaultField = cfg.contentField;
		}
		return new Lucene1cQueryParser(analyzer, parserCfg, new Lucene1cParserDeps());
	}

	/**
	 * A highlighter of the query words in the field, one use at a time. Simple fragments have the
	 * configured size; otherwise a fragment grows to hold a whole found phrase.
	 */
	public Highlighter createHighlighter(Query query, String field, FragmentConfig frag, boolean simpleFragments)
	{
		QueryScorer scorer = new QueryScorer(query, field);
		Highlighter highlighter = new Highlighter(new SimpleHTMLFormatter(
			frag.preTag != null ? frag.preTag : "", frag.postTag != null ? frag.postTag : ""), scorer);
		int size = Math.max(1, frag.fragmentSize);
		highlighter.setTextFragmenter(simpleFragments ? new SimpleFragmenter(size) : new SimpleSpanFragmenter(scorer, size));
		return highlighter;
	}
}
