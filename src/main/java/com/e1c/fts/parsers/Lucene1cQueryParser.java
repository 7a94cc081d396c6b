package com.e1c.fts.parsers;

import com.e1c.base.KeyValue;
import com.e1c.fts.api.exception.FtsParseException;
import com.e1c.lucene.query.IQueryParser;
import com.e1c.lucene.query.ParsedQuery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.queryparser.classic.TokenMgrError;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Query language of the search: words, "quoted phrases", AND/OR/NOT (also &&, ||, !, + and -),
 * wildcards (* and ?), attribute:value, ranges attr:[a TO b] and attr:{a TO b}, boosts (word^2),
 * fuzzy words (word~), near phrases ("a b"~3, or "a b"~ for the default near distance) and
 * parentheses. Tokens of dots and exclamation marks at the end of the text (such as ".." or ".!.")
 * are not searched: they come back as the easter egg that tunes the search engine.
 */
public class Lucene1cQueryParser implements IQueryParser {

	protected static final Pattern EasterEgg = Pattern.compile("(?:^|\\s)((?:\\.[.!]*\\.(?:\\s+|$))+)$");
	protected static final Pattern DefaultNear = Pattern.compile("(?<!\\\\)\"~(?![0-9])");

	protected final Analyzer analyzer;
	protected final Lucene1cParserConfig cfg;
	protected final Lucene1cParserDeps deps;

	public Lucene1cQueryParser(Analyzer analyzer, Lucene1cParserConfig cfg, Lucene1cParserDeps deps) {
		this.analyzer = analyzer;
		this.cfg = cfg;
		this.deps = deps;
	}

	@Override
	public ParsedQuery parseQuery(String text) {
		ParsedQuery result = new ParsedQuery();
		Matcher egg = EasterEgg.matcher(text);
		if (egg.find()) {
			result.easterEgg = egg.group(1).trim().replaceAll("\\s+", " ");
			text = text.substring(0, egg.start());
		}
		if (text.trim().isEmpty()) {
			return result;
		}
		text = DefaultNear.matcher(text).replaceAll("\"~" + cfg.defaultNearDistance.dist);
		try {
			result.resultQuery = newParser().parse(text);
		} catch (ParseException | TokenMgrError | IllegalArgumentException ex) {
			throw new FtsParseException(String.format("Query parse failed: %s", text), ex);
		}
		return result;
	}

	protected QueryParser newParser() {
		QueryParser parser = new Parser(cfg.textFields != null && cfg.textFields.length > 0
			? cfg.textFields
			: new String[] { cfg.defaultField });
		parser.setFuzzyPrefixLength(cfg.fuzzyFixedPrefixLen);
		parser.setFuzzyMinSim(cfg.defaultFuzzyTerm.floatValue());
		parser.setAllowLeadingWildcard(false);
		// A word the analyzer splits into several terms is searched as a phrase (a UUID value
		// is joined back from it); Lucene allows this only when the text is split on white space.
		parser.setSplitOnWhitespace(true);
		parser.setAutoGeneratePhraseQueries(true);
		return parser;
	}

	protected Analyzer analyzer(boolean quoted) {
		if (quoted && deps.strictAnalyzer != null) {
			return deps.strictAnalyzer.get();
		}
		if (!quoted && deps.stemAnalyzer != null) {
			return deps.stemAnalyzer.get();
		}
		return analyzer;
	}

	protected String resolveField(String field) {
		for (KeyValue<String, String> alias : cfg.fieldAliases) {
			if (alias.getKey().equalsIgnoreCase(field)) {
				return alias.getValue();
			}
		}
		return field;
	}

	protected boolean isTextField(String field) {
		if (field.equals(cfg.defaultField)) {
			return true;
		}
		if (cfg.textFields != null) {
			for (String textField : cfg.textFields) {
				if (textField.equals(field)) {
					return true;
				}
			}
		}
		return false;
	}

	protected int alphaLength(String prefix) {
		int n = 0;
		for (int i = 0; i < prefix.length(); i++) {
			if (Character.isLetterOrDigit(prefix.charAt(i))) {
				n++;
			}
		}
		return n;
	}

	/**
	 * A word without a field is searched in every text field.
	 */
	protected class Parser extends MultiFieldQueryParser {

		public Parser(String[] fields) {
			super(fields, Lucene1cQueryParser.this.analyzer);
		}

		@Override
		protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
			if (field != null) {
				return fieldQuery(resolve(field), queryText, quoted);
			}
			return super.getFieldQuery(field, queryText, quoted);
		}

		@Override
		protected Query getFieldQuery(String field, String queryText, int slop) throws ParseException {
			if (field != null) {
				return super.getFieldQuery(resolve(field), queryText, slop);
			}
			return super.getFieldQuery(field, queryText, slop);
		}

		@Override
		protected Query newFieldQuery(Analyzer analyzer, String field, String queryText, boolean quoted)
				throws ParseException {
			return super.newFieldQuery(Lucene1cQueryParser.this.analyzer(quoted), field, queryText, quoted);
		}

		protected Query fieldQuery(String field, String queryText, boolean quoted) throws ParseException {
			Query query = newFieldQuery(null, field, queryText, quoted);
			if (!quoted && cfg.stemmingAsWildcard && query instanceof TermQuery && isTextField(field)) {
				Term term = ((TermQuery) query).getTerm();
				if (alphaLength(term.text()) >= cfg.minAlphaPrefixLen) {
					return newPrefixQuery(term);
				}
			}
			return query;
		}

		@Override
		protected Query getPrefixQuery(String field, String termStr) throws ParseException {
			if (alphaLength(termStr) < cfg.minAlphaPrefixLen) {
				throw new ParseException(String.format("Prefix '%s' is shorter than %d letters", termStr,
						cfg.minAlphaPrefixLen));
			}
			return super.getPrefixQuery(resolve(field), termStr);
		}

		@Override
		protected Query getWildcardQuery(String field, String termStr) throws ParseException {
			return super.getWildcardQuery(resolve(field), termStr);
		}

		@Override
		protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
			return super.getFuzzyQuery(resolve(field), termStr, minSimilarity);
		}

		@Override
		protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive,
				boolean endInclusive) throws ParseException {
			return super.getRangeQuery(resolve(field), part1, part2, startInclusive, endInclusive);
		}

		protected String resolve(String field) {
			return field == null ? null : resolveField(field);
		}
	}
}
