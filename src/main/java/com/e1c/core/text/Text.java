package com.e1c.core.text;

import com.e1c.base.text.TextSegment;
import com.e1c.meta.Immutable;
import com.e1c.meta.ReturnNull;

/**
 * Word search in texts. A word is a run of letters and digits.
 */
@Immutable
public class Text {

	/**
	 * Compares characters ignoring case.
	 */
	public static final Text IgnoreCase = new Text(true);

	protected final boolean ignoreCase;

	protected Text(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	protected static boolean isWordChar(char ch) {
		return Character.isLetterOrDigit(ch);
	}

	/**
	 * True when every character from start to end (exclusive) is a letter; true for an empty range.
	 */
	public static boolean isAllLetters(CharSequence s, int start, int end) {
		for (int i = start; i < end; i++) {
			if (!Character.isLetter(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Index of the first occurrence of the word in the text at or after fromIndex that is a whole
	 * word, with no word character just before or after it; -1 when there is none.
	 */
	public int indexOfWord(String word, String text, int fromIndex) {
		int len = word.length();
		if (len == 0) {
			return -1;
		}
		for (int i = indexOf(word, text, fromIndex); i >= 0; i = indexOf(word, text, i + 1)) {
			if (isWordStart(text, i) && (i + len == text.length() || !isWordChar(text.charAt(i + len)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Finds the first occurrence of the term at or after fromIndex that starts a word, and returns
	 * the whole word it begins: its length is the term's length when the word is the term, and
	 * longer when the term is only its prefix. Null when there is none.
	 */
	@ReturnNull
	public TextSegment findMatchingWord(String term, String text, int fromIndex) {
		int len = term.length();
		if (len == 0) {
			return null;
		}
		for (int i = indexOf(term, text, fromIndex); i >= 0; i = indexOf(term, text, i + 1)) {
			if (isWordStart(text, i)) {
				int end = i + len;
				while (end < text.length() && isWordChar(text.charAt(end))) {
					end++;
				}
				return new TextSegment(text, i, end - i);
			}
		}
		return null;
	}

	/**
	 * Index of the first occurrence of the part in the text at or after fromIndex, or -1.
	 */
	protected int indexOf(String part, String text, int fromIndex) {
		int last = text.length() - part.length();
		for (int i = Math.max(0, fromIndex); i <= last; i++) {
			if (text.regionMatches(ignoreCase, i, part, 0, part.length())) {
				return i;
			}
		}
		return -1;
	}

	protected static boolean isWordStart(String text, int index) {
		return index == 0 || !isWordChar(text.charAt(index - 1));
	}
}
