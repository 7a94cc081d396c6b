package com.e1c.base.text;

import com.e1c.meta.Immutable;
import com.e1c.meta.Nullable;

/**
 * A piece of a text: its start index and length, and the text itself when known.
 */
@Immutable
public class TextSegment {

	@Nullable
	public final CharSequence text;
	public final int start;
	public final int length;

	public TextSegment(@Nullable CharSequence text, int start, int length) {
		this.text = text;
		this.start = start;
		this.length = length;
	}

	/**
	 * Index just past the segment.
	 */
	public int intEnd() {
		return start + length;
	}

	/**
	 * The covered characters, or "start+length" when the text is unknown.
	 */
	@Override
	public String toString() {
		if (text == null) {
			return start + "+" + length;
		}
		return text.subSequence(start, start + length).toString();
	}
}
