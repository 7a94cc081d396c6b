package com.e1c.core.text;

import com.e1c.meta.Stateless;

/**
 * Message texts with numbered placeholders.
 */
@Stateless
public class Msg {

	protected Msg() {
	}

	/**
	 * Replaces each "{n}" of the pattern by the text of args[n]; apostrophes and other braces stay
	 * as they are, and a placeholder without an argument is kept. For example
	 * make("Db '{0}': {1}", "db1", 5) gives "Db 'db1': 5".
	 */
	public static String make(String pattern, Object... args) {
		StringBuilder sb = new StringBuilder(pattern.length() + 16 * args.length);
		int i = 0;
		int len = pattern.length();
		while (i < len) {
			char ch = pattern.charAt(i);
			if (ch == '{') {
				int close = pattern.indexOf('}', i + 1);
				if (close > i + 1) {
					int index = parseIndex(pattern, i + 1, close);
					if (index >= 0 && index < args.length) {
						sb.append(args[index]);
						i = close + 1;
						continue;
					}
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	protected static int parseIndex(String s, int start, int end) {
		if (end - start > 9) {
			return -1;
		}
		int n = 0;
		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			if (ch < '0' || ch > '9') {
				return -1;
			}
			n = n * 10 + (ch - '0');
		}
		return n;
	}
}
