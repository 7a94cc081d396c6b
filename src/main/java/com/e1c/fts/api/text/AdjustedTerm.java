package com.e1c.fts.api.text;

import com.e1c.base.text.TextSegment;
import com.e1c.meta.Immutable;

import java.util.Objects;

/**
 * A word of a text and the term an analyzer made of it.
 */
@Immutable
public class AdjustedTerm
{
	/**
	 * Where the word is in the source text.
	 */
	public final TextSegment original;
	public final String adjusted;

	public AdjustedTerm(TextSegment original, String adjusted)
	{
		this.original = original;
		this.adjusted = Objects.requireNonNull(adjusted);
	}

	@Override
	public String toString()
	{
		return adjusted;
	}
}
