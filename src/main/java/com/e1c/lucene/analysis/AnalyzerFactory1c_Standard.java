/*
 * Builds Lucene analyzers for an analysis purpose and a language. A static table maps lowercase
 * language codes to a stop-word supplier and a stem-filter maker; the static block fills it once,
 * and subclasses can add to it through addLanguage. createAnalyzer looks up the language and turns
 * the purpose into one of four Analyzer1c setups. Each Analyzer1c then builds its own filter chain
 * in createComponents, calling the overridable decompose hook on the raw tokenizer output before
 * lower-casing.
 */
package com.e1c.lucene.analysis;

import com.e1c.base.collection.IReadSet;
import com.e1c.base.locale.LangCode;
import com.e1c.core.collection.ReadSet;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.StopFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.bg.BulgarianAnalyzer;
import org.apache.lucene.analysis.bg.BulgarianStemFilter;
import org.apache.lucene.analysis.cz.CzechAnalyzer;
import org.apache.lucene.analysis.cz.CzechStemFilter;
import org.apache.lucene.analysis.da.DanishAnalyzer;
import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.analysis.es.SpanishAnalyzer;
import org.apache.lucene.analysis.fi.FinnishAnalyzer;
import org.apache.lucene.analysis.fr.FrenchAnalyzer;
import org.apache.lucene.analysis.hu.HungarianAnalyzer;
import org.apache.lucene.analysis.it.ItalianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianAnalyzer;
import org.apache.lucene.analysis.lv.LatvianStemFilter;
import org.apache.lucene.analysis.miscellaneous.KeywordRepeatFilter;
import org.apache.lucene.analysis.miscellaneous.RemoveDuplicatesTokenFilter;
import org.apache.lucene.analysis.nl.DutchAnalyzer;
import org.apache.lucene.analysis.no.NorwegianAnalyzer;
import org.apache.lucene.analysis.pt.PortugueseAnalyzer;
import org.apache.lucene.analysis.ro.RomanianAnalyzer;
import org.apache.lucene.analysis.ru.RussianAnalyzer;
import org.apache.lucene.analysis.snowball.SnowballFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.sv.SwedishAnalyzer;
import org.tartarus.snowball.ext.DanishStemmer;
import org.tartarus.snowball.ext.DutchStemmer;
import org.tartarus.snowball.ext.EnglishStemmer;
import org.tartarus.snowball.ext.FinnishStemmer;
import org.tartarus.snowball.ext.FrenchStemmer;
import org.tartarus.snowball.ext.German2Stemmer;
import org.tartarus.snowball.ext.HungarianStemmer;
import org.tartarus.snowball.ext.ItalianStemmer;
import org.tartarus.snowball.ext.NorwegianStemmer;
import org.tartarus.snowball.ext.PortugueseStemmer;
import org.tartarus.snowball.ext.RomanianStemmer;
import org.tartarus.snowball.ext.RussianStemmer;
import org.tartarus.snowball.ext.SpanishStemmer;
import org.tartarus.snowball.ext.SwedishStemmer;

/**
 * Analyzers over the standard tokenizer with lower case. Strict analyzers stop there. Stem
 * analyzers also stem the words of the language; the stem query analyzer drops the stop words of
 * the language (keeping their positions). The Indexing analyzer puts the word and its stem at the
 * same position, so strict and stem queries both find it.
 */
@IsFactory
@Stateless
public class AnalyzerFactory1c_Standard
{
	/**
	 * Stop words and stemmer of each supported language, keyed by the language code.
	 */
	protected static final Map<String, LangTools> languages = new LinkedHashMap<>();

	static {
		// The LinkedHashMap keeps this order for getSupportedLangCodes. Codes are registered in
		// lowercase because findLanguage lowercases the requested code before lookup. The stop
		// sets are passed as suppliers, so getDefaultStopSet is called only when a query analyzer
		// builds its components.
		addLanguage("ru", RussianAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new RussianStemmer()));
		addLanguage("en", EnglishAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new EnglishStemmer()));
		addLanguage("de", GermanAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new German2Stemmer()));
		addLanguage("fr", FrenchAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new FrenchStemmer()));
		addLanguage("es", SpanishAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new SpanishStemmer()));
		addLanguage("it", ItalianAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new ItalianStemmer()));
		addLanguage("pt", PortugueseAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new PortugueseStemmer()));
		addLanguage("nl", DutchAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new DutchStemmer()));
		addLanguage("sv", SwedishAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new SwedishStemmer()));
		addLanguage("no", NorwegianAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new NorwegianStemmer()));
		addLanguage("da", DanishAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new DanishStemmer()));
		addLanguage("fi", FinnishAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new FinnishStemmer()));
		addLanguage("hu", HungarianAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new HungarianStemmer()));
		addLanguage("ro", RomanianAnalyzer::getDefaultStopSet, ts -> new SnowballFilter(ts, new RomanianStemmer()));
		// Bulgarian, Czech and Latvian use Lucene's own stem filters rather than Snowball; their
		// constructors already fit Function<TokenStream, TokenStream>.
		addLanguage("bg", BulgarianAnalyzer::getDefaultStopSet, BulgarianStemFilter::new);
		addLanguage("cs", CzechAnalyzer::getDefaultStopSet, CzechStemFilter::new);
		addLanguage("lv", LatvianAnalyzer::getDefaultStopSet, LatvianStemFilter::new);
	}

	/**
	 * Each key of the static table becomes a LangCode, in registration order. Languages a subclass
	 * adds through addLanguage also appear here, because the table is shared.
	 */
	public static IReadSet<LangCode> getSupportedLangCodes()
	{
		Set<LangCode> codes = new LinkedHashSet<>();
		for (String code : languages.keySet()) {
			codes.add(LangCode.of(code));
		}
		return ReadSet.of(codes);
	}

	/**
	 * A language without stemmer (or LangCode.Empty) gives strict analysis for every purpose.
	 */
	public Analyzer createAnalyzer(AnalyzePurpose purpose, LangCode lang)
	{
		// Null for an empty or unregistered code; the branch below then falls back to strict
		// analysis.
		LangTools tools = findLanguage(lang);
		// Three purposes count as indexing. The flag changes nothing here and only reaches
		// decompose.
		boolean indexing = purpose == AnalyzePurpose.Indexing || purpose == AnalyzePurpose.StemIndexing
			|| purpose == AnalyzePurpose.StrictIndexing;
		boolean strict = purpose == AnalyzePurpose.StrictIndexing || purpose == AnalyzePurpose.StrictQuery;
		// Gives tokenize plus lower case only, with no stop words and no stemming. For example,
		// StrictQuery with "ru" gives Analyzer1c(false, null, null, false) even though Russian has
		// a stemmer.
		if (tools == null || strict) {
			return new Analyzer1c(indexing, null, null, false);
		}
		// Keeps the word and its stem. With English, "cats" yields "cats" and "cat" at one
		// position, while "cat" yields "cat" twice and the duplicate is dropped.
		if (purpose == AnalyzePurpose.Indexing) {
			return new Analyzer1c(true, null, tools.stemmer, true);
		}
		// Indexes stems only and removes no stop words at index time. Any purpose not matched so
		// far falls through to the query setup, the only one that gets stop words.
		if (purpose == AnalyzePurpose.StemIndexing) {
			return new Analyzer1c(true, null, tools.stemmer, false);
		}
		// StemQuery and Query
		return new Analyzer1c(false, tools.stopWords, tools.stemmer, false);
	}

	/**
	 * Called between the tokenizer and the lower case filter. The standard analysis keeps the
	 * tokens as they are.
	 */
	protected TokenStream decompose(TokenStream source, boolean forIndexing)
	{
		// A subclass may wrap source, but the Tokenizer itself stays the root that
		// createComponents hands to TokenStreamComponents.
		return source;
	}

	protected static LangTools findLanguage(LangCode lang)
	{
		// "RU" and "ru" find the same entry. The isEmpty test comes first, so the code of an empty
		// LangCode is never read.
		return lang.isEmpty() ? null : languages.get(lang.code.toLowerCase());
	}

	protected static void addLanguage(String code, Supplier<CharArraySet> stopWords,
		Function<TokenStream, TokenStream> stemmer)
	{
		// A second call with the same code replaces the earlier tools, so a subclass can override
		// a built-in language.
		languages.put(code, new LangTools(stopWords, stemmer));
	}

	protected static class LangTools
	{
		/**
		 * Called on each createComponents of a query analyzer, so each component chain gets the
		 * set the supplier returns.
		 */
		public final Supplier<CharArraySet> stopWords;
		/** Makes a new stemming filter: snowball stemmers are not thread safe. */
		public final Function<TokenStream, TokenStream> stemmer;

		public LangTools(Supplier<CharArraySet> stopWords, Function<TokenStream, TokenStream> stemmer)
		{
			this.stopWords = stopWords;
			this.stemmer = stemmer;
		}
	}

	/**
	 * Standard tokenizer, decomposition (indexing only), lower case, stop words and stemming, each
	 * step only when given.
	 */
	protected class Analyzer1c extends Analyzer
	{
		/**
		 * Used only to tell decompose whether the text is being indexed.
		 */
		protected final boolean indexing;
		/**
		 * Null means no stop filter; only the query setup passes a supplier.
		 */
		protected final Supplier<CharArraySet> stopWords;
		protected final Function<TokenStream, TokenStream> stemmer;
		/**
		 * Has effect only when stemmer is non-null.
		 */
		protected final boolean keepOriginal;

		public Analyzer1c(boolean indexing, Supplier<CharArraySet> stopWords,
			Function<TokenStream, TokenStream> stemmer, boolean keepOriginal)
		{
			this.indexing = indexing;
			this.stopWords = stopWords;
			this.stemmer = stemmer;
			this.keepOriginal = keepOriginal;
		}

		@Override
		protected TokenStreamComponents createComponents(String fieldName)
		{
			Tokenizer source = new StandardTokenizer();
			TokenStream ts = decompose(source, indexing);
			ts = new LowerCaseFilter(ts);
			if (stopWords != null) {
				// StopFilter drops tokens but keeps their position increments, so a phrase over a
				// removed word still needs the gap.
				ts = new StopFilter(ts, stopWords.get());
			}
			if (stemmer != null) {
				// KeywordRepeatFilter emits each token twice, marking one copy as a keyword so the
				// stemmer leaves it unchanged. It must come before the stemmer and
				// RemoveDuplicatesTokenFilter after it, or the original would be stemmed too or
				// identical pairs would remain.
				if (keepOriginal) {
					ts = new KeywordRepeatFilter(ts);
				}
				ts = stemmer.apply(ts);
				if (keepOriginal) {
					ts = new RemoveDuplicatesTokenFilter(ts);
				}
			}
			// The tokenizer, not the filter chain, is given as the source so Lucene can feed it
			// the reader; ts is the end of the chain.
			return new TokenStreamComponents(source, ts);
		}

		@Override
		protected TokenStream normalize(String fieldName, TokenStream in)
		{
			// Applies only the case folding of createComponents, without tokenizing, stop words or
			// stemming.
			return new LowerCaseFilter(in);
		}
	}
}
