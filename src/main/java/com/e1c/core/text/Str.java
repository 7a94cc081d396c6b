package com.e1c.core.text;

import com.e1c.base.text.CharPredicate;
import com.e1c.core.MayClose;
import com.e1c.core.collection.LineList;
import com.e1c.meta.Stateless;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * String tools. Null strings are accepted where noted.
 */
@Stateless
public class Str {

	protected Str() {
	}

	@SafeVarargs
	public static <T> T[] arr(T... items) {
		return items;
	}

	/**
	 * Null or "".
	 */
	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return s != null && s.length() > 0;
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * "" for null, otherwise the object's text.
	 */
	public static String toString(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * The texts of the items one after another; a null item adds "null".
	 */
	public static String concat(Object... items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			sb.append(item);
		}
		return sb.toString();
	}

	/**
	 * True when the text holds a white space character. False for null.
	 */
	public static boolean hasSpaces(CharSequence s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (Character.isWhitespace(s.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first character, or '\0' for null or "".
	 */
	public static char firstChar(CharSequence s) {
		return isEmpty(s) ? '\0' : s.charAt(0);
	}

	/**
	 * The last character, or '\0' for null or "".
	 */
	public static char lastChar(CharSequence s) {
		return isEmpty(s) ? '\0' : s.charAt(s.length() - 1);
	}

	/**
	 * Index of the first character at or after fromIndex that the predicate accepts, or -1.
	 */
	public static int indexOf(CharSequence s, CharPredicate predicate, int fromIndex) {
		for (int i = fromIndex; i < s.length(); i++) {
			if (predicate.test(s.charAt(i))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Removes the characters the predicate accepts from both ends. Null gives null.
	 */
	public static String trim(String s, CharPredicate predicate) {
		if (s == null) {
			return null;
		}
		int start = 0;
		int end = s.length();
		while (start < end && predicate.test(s.charAt(start))) {
			start++;
		}
		while (end > start && predicate.test(s.charAt(end - 1))) {
			end--;
		}
		return s.substring(start, end);
	}

	/**
	 * Splits at the separator; empty pieces are dropped, so "a,,b," gives [a, b] and null or ""
	 * gives an empty list.
	 */
	public static LineList<String> split(String s, char separator) {
		return split(s, ch -> ch == separator);
	}

	/**
	 * Splits at every character the predicate accepts; empty pieces are dropped.
	 */
	public static LineList<String> split(String s, CharPredicate isSeparator) {
		LineList<String> list = new LineList<>();
		Enumeration<String> pieces = lazySplit(s, isSeparator);
		while (pieces.hasMoreElements()) {
			list.add(pieces.nextElement());
		}
		return list;
	}

	/**
	 * Like {@link #split(String, char)}, finding each piece only when it is asked for.
	 */
	public static Enumeration<String> lazySplit(String s, char separator) {
		return lazySplit(s, ch -> ch == separator);
	}

	protected static Enumeration<String> lazySplit(String s, CharPredicate isSeparator) {
		return new Enumeration<String>() {
			int pos = skip(0);

			int skip(int from) {
				int i = from;
				while (s != null && i < s.length() && isSeparator.test(s.charAt(i))) {
					i++;
				}
				return i;
			}

			@Override
			public boolean hasMoreElements() {
				return s != null && pos < s.length();
			}

			@Override
			public String nextElement() {
				if (!hasMoreElements()) {
					throw new NoSuchElementException();
				}
				int end = indexOf(s, isSeparator, pos);
				if (end < 0) {
					end = s.length();
				}
				String piece = s.substring(pos, end);
				pos = skip(end);
				return piece;
			}
		};
	}

	/**
	 * The texts of the items with the delimiter between them.
	 */
	public static StringBuilder join(CharSequence delimiter, Iterable<?> items) {
		return join(new StringBuilder(), delimiter, items.iterator());
	}

	/**
	 * Reads the enumeration to its end, and closes it when it is closeable.
	 */
	public static StringBuilder join(CharSequence delimiter, Enumeration<?> items) {
		try {
			return join(new StringBuilder(), delimiter, items, item -> item);
		} finally {
			MayClose.closeOne(items);
		}
	}

	public static <T> StringBuilder join(CharSequence delimiter, Enumeration<T> items, Function<? super T, ?> toText) {
		return join(new StringBuilder(), delimiter, items, toText);
	}

	/**
	 * Appends the texts of the items with the delimiter between them to the builder, and returns
	 * the builder.
	 */
	public static StringBuilder join(StringBuilder sb, CharSequence delimiter, Iterator<?> items) {
		boolean first = true;
		while (items.hasNext()) {
			if (!first) {
				sb.append(delimiter);
			}
			sb.append(items.next());
			first = false;
		}
		return sb;
	}

	public static <T> StringBuilder join(StringBuilder sb, CharSequence delimiter, Enumeration<T> items,
			Function<? super T, ?> toText) {
		boolean first = true;
		while (items.hasMoreElements()) {
			if (!first) {
				sb.append(delimiter);
			}
			sb.append(toText.apply(items.nextElement()));
			first = false;
		}
		return sb;
	}
}
