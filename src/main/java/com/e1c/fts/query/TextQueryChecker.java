/*
 * Checks whether a plain text string satisfies a parsed full-text query and returns a float score,
 * where 0 means no match and positive values mean a match of some strength. check dispatches on
 * the query's concrete type and recurses through wrapper and boolean nodes down to term and phrase
 * checks. Words are located case-insensitively and confirmed through the term reader, which splits
 * text into adjusted terms. A phrase scores the ratio of its term count to the number of segments
 * its match spans, so extra words in between lower the score. The instance holds only the term
 * reader.
 */
package com.e1c.fts.query;

import com.e1c.base.collection.IReadList;
import com.e1c.base.text.TextSegment;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Text;
import com.e1c.fts.api.query.IBaseTextQuery;
import com.e1c.fts.api.query.ITextQueryChecker;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.meta.Immutable;

import java.util.Objects;

import lombok.val;

@Immutable
public class TextQueryChecker implements ITextQueryChecker {

	protected final ITermReader termReader;

	public TextQueryChecker(ITermReader termReader) {
		this.termReader = Objects.requireNonNull(termReader);
	}

	/**
	 * Must, Boxed and Boost nodes pass their operand's score through unchanged, and Not inverts it
	 * to exactly 1 or 0. Attribute, range and TextQuery nodes return 1, so they never reject a
	 * text. Any other type throws.
	 */
	@Override
	public float check(String text, IBaseTextQuery query) {
		if (query instanceof TermQuery) {
			return checkTerm(text, (TermQuery)query);
		}
		if (query instanceof AndQuery) {
			return checkAnd(text, (AndQuery)query);
		}
		if (query instanceof OrQuery) {
			return checkOr(text, (OrQuery)query);
		}
		if (query instanceof PhraseQuery) {
			return checkPhrase(text, (PhraseQuery)query);
		}
		if (query instanceof MustQuery) {
			return check(text, ((MustQuery)query).operand);
		}
		if (query instanceof NotQuery) {
			return check(text, ((NotQuery)query).operand) <= 0 ? 1 : 0;
		}
		if (query instanceof BoxedQuery) {
			return check(text, ((BoxedQuery)query).value);
		}
		if (query instanceof BoostQuery) {
			return check(text, ((BoostQuery)query).operand);
		}
		if ((query instanceof AttrQuery) || (query instanceof RangeQuery)) {
			return 1;
		}
		if (query instanceof TextQuery) {
			return 1;
		}
		
		throw new UnsupportedOperationException("Unsupported query type: " + query.getClass().getName());
	}

	/**
	 * An AdjustedTerm must appear as a confirmed whole word and scores 1 or 0. A plain term first
	 * tries a case-insensitive whole-word search. If that fails, the term is split by the term
	 * reader and checked as a phrase, which can give a fractional score.
	 */
	public float checkTerm(String text, TermQuery query) {
		if (query.term instanceof AdjustedTerm) {
			val position = findMatchingWord(((AdjustedTerm)query.term).adjusted, text, 0);
			return position == null ? 0 : 1;
		}

		val position = Text.IgnoreCase.indexOfWord(query.term.toString(), text, 0);
		if (position >= 0) {
			return 1;
		}

		val queryTerms = termReader.getTerms(query.term.toString());
		return containsPhrase(queryTerms, text, 0);
	}
	
	/**
	 * Returns 0 as soon as any operand scores 0, and otherwise the mean of the operand scores. For
	 * example, scores 1 and 0.5 give 1.5 / 2 = 0.75. An empty AND counts as a full match.
	 */
	public float checkAnd(String text, AndQuery query) {
		if (query.operands.isEmpty()) {
			return 1;
		}
		var sum = 0.f;
		for (val operand : query.operands) {
			val m = check(text, operand);
			if (m <= 0) {
				return 0;
			}
			sum += m;
		}
		return sum / query.operands.knownSize();
	}
	
	public float checkOr(String text, OrQuery query) {
		// Если все under запросы имеют квалификаторы +,-
		var score = 0.f;
		var countMust = 0;
		for (val operand : query.operands) {
			// Wrappers are looked through, so a boosted or boxed + or - operand still counts as
			// qualified here.
			val isMust = isMustQuery(operand);
			val isNot = isNotQuery(operand);
			if (!isMust && !isNot) {
				continue;
			}
			++countMust;
			if (check(text, operand) <= 0) {
				return 0;
			}
			if (isMust) {
				score = 1;
			}
		}
		// When every operand is qualified, the score is 1 if at least one must operand was present
		// and 0 otherwise.
		if (countMust == query.operands.knownSize()) {
			return score;
		}
		// Для under запросов без квалификаторов +,-
		for (val operand : query.operands) {
			// Проверка завершена в проыдущем цикле
			if (!isMustQuery(operand) && !isNotQuery(operand)) {
				if (check(text, operand) > 0) {
					return 1;
				}
			}
		}
		// No unqualified operand matched. The result is 0.5 when a must operand passed and 0 when
		// none did.
		return score / 2;
	}
	
	/**
	 * Adjusted terms are kept as they are. Other terms are expanded by the term reader into
	 * possibly several adjusted terms, all joined into one phrase in order.
	 */
	public float checkPhrase(String text, PhraseQuery query) {
		LineList<AdjustedTerm> terms = new LineList<>();
		val en = query.terms.getEnumeration();
		while (en.hasMoreElements()) {
			val term = en.nextElement();
			if (term instanceof AdjustedTerm) {
				terms.add((AdjustedTerm)term);
				continue;
			}
			val filteredTerms = termReader.getTerms(term.toString());
			terms.addAll(filteredTerms);
		}
		return containsPhrase(terms, text, 0);
	}
	
	public boolean isMustQuery(IBaseTextQuery query) {
		if (query instanceof MustQuery) {
			return true;
		}
		if (query instanceof BoostQuery) {
			return isMustQuery(((BoostQuery)query).operand);
		}
		if (query instanceof BoxedQuery) {
			return isMustQuery(((BoxedQuery)query).value);
		}
		return false;
	}
	
	public boolean isNotQuery(IBaseTextQuery query) {
		if (query instanceof NotQuery) {
			return true;
		}
		if (query instanceof BoostQuery) {
			return isNotQuery(((BoostQuery)query).operand);
		}
		if (query instanceof BoxedQuery) {
			return isNotQuery(((BoxedQuery)query).value);
		}
		return false;
	}
	
	// Helpers

	protected float containsPhrase(IReadList<AdjustedTerm> phrase, String text, int start) {
		// An empty phrase matches everything. Otherwise the score is phrase terms divided by
		// matched segments: a two-term phrase found with one word between its terms spans 3
		// segments, giving 2 / 3 ≈ 0.67.
		if (phrase.isEmpty()) {
			return 1;
		}
		val foundPhrase = findPhrase(phrase, text, start);
		if (foundPhrase.isEmpty()) {
			return 0;
		}
		return (float)phrase.knownSize() / foundPhrase.knownSize();
	}
	
	/**
	 * Tries each occurrence of the first term from start onward and returns the first full phrase
	 * match. After a failed attempt it resumes searching just past that occurrence.
	 */
	protected LineList<TextSegment> findPhrase(IReadList<AdjustedTerm> phrase, String text, int start) {
		if (phrase.isEmpty()) {
			return new LineList<>();
		}
		val firstTerm = phrase.first();
		var firstWord = findMatchingWord(firstTerm.adjusted, text, start);
		while (firstWord != null) {
			val foundPhrase = matchPhrase(phrase, firstWord, text);
			if (!foundPhrase.isEmpty()) {
				return foundPhrase;
			}
			firstWord = findMatchingWord(firstTerm.adjusted, text, firstWord.intEnd());
		}
		return new LineList<>();
	}

	/**
	 * Each following term is searched after the end of the previous match, so terms must appear in
	 * order but may have words between them. Those gap words, split by the term reader, are added
	 * as segments so the phrase score can count them.
	 */
	protected LineList<TextSegment> matchPhrase(IReadList<AdjustedTerm> phrase, TextSegment firstWord, String text) {
		val matchedPhrase = new LineList<TextSegment>(phrase.knownSize());
		matchedPhrase.add(firstWord);
		var prevPos = firstWord.intEnd();
		for (var termIndex = 1; termIndex < phrase.knownSize(); ++termIndex) {
			val nextTerm = phrase.get(termIndex);
			val nextWord = findMatchingWord(nextTerm.adjusted, text, prevPos);
			if (nextWord == null) {
				break;
			}
			val gapLength = nextWord.start - prevPos;
			val filteredGaps = termReader.getTerms(text, prevPos, gapLength);
			for (val gapTerm : filteredGaps) {
				matchedPhrase.add(gapTerm.original);
			}
			matchedPhrase.add(nextWord);
			prevPos = nextWord.intEnd();
		}
		// Too few collected segments means the phrase did not match here. The list is emptied so
		// the caller moves on to the next occurrence of the first term.
		if (matchedPhrase.size() < phrase.knownSize()) {
			matchedPhrase.clear();
		}
		return matchedPhrase;
	}
	
	/**
	 * A hit as long as the term is accepted directly. A longer hit is accepted only if the term
	 * reader reads exactly one term from that span whose adjusted form equals the term ignoring
	 * case. Otherwise the search resumes after the hit, and null means no confirmed occurrence
	 * remains.
	 */
	protected TextSegment findMatchingWord(String term, String text, int index) {
		var result = Text.IgnoreCase.findMatchingWord(term, text, index);
		while (result != null) {
			if (result.length == term.length()) {
				return result;
			}
			val words = termReader.getTerms(text, result.start, result.length);
			if (words.knownSize() == 1 && term.equalsIgnoreCase(words.first().adjusted)) {
				return result;
			}
			result = Text.IgnoreCase.findMatchingWord(term, text, result.start + result.length);
		}
		return null;
	}
}
