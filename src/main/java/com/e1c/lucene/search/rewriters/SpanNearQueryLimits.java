package com.e1c.lucene.search.rewriters;

import com.e1c.meta.Dto;

/**
 * Limits of the words a pattern (prefix or wildcard) inside a near query stands for.
 */
@Dto
public class SpanNearQueryLimits implements Cloneable
{
	/**
	 * All the patterns of one near query together stand for at most this many words; the words
	 * beyond are not searched.
	 */
	public int maxTotalTermsCount = 100000;

	/**
	 * A prefix of one character ("a*") stands only for words of at most this length; 0 or less
	 * means no limit.
	 */
	public int maxTermLenForSingleCharPrefix = 10;

	/**
	 * In a pattern with a star other than one trailing star ("*ing", "a*b"), each star stands for
	 * at most this many characters; 0 or less means no limit.
	 */
	public int greedyPatternMaxLength = 5;

	@Override
	public SpanNearQueryLimits clone()
	{
		try {
			return (SpanNearQueryLimits) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
