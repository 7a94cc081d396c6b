package com.e1c.core.text;

import com.e1c.base.Flags;
import com.e1c.base.FlagsMap;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.meta.Immutable;

import java.util.Locale;

/**
 * Reads flags from an expression of flag names, e.g. "start|stop", "start, stop" or "all -stop".
 * Names are separated by '|', ',', ';', '+' or white space. A name after '-' or '!' is removed
 * from the flags named before it. An empty expression gives the empty flags.
 */
@Immutable
public class FlagExpr<T extends Flags<T>> {

	protected final FlagsMap<T> map;

	public FlagExpr(FlagsMap<T> map) {
		this.map = map;
	}

	/**
	 * @throws IllegalFormatException for an unknown name
	 */
	public T parse(String expr) {
		T result = map.getNone();
		int i = 0;
		int len = expr.length();
		while (i < len) {
			char ch = expr.charAt(i);
			if (isSeparator(ch)) {
				i++;
				continue;
			}
			boolean remove = ch == '-' || ch == '!';
			if (remove) {
				i++;
			}
			int start = i;
			while (i < len && !isSeparator(expr.charAt(i)) && expr.charAt(i) != '-' && expr.charAt(i) != '!') {
				i++;
			}
			if (start == i) {
				continue;
			}
			T flag = find(expr.substring(start, i));
			result = remove ? result.remove(flag) : result.or(flag);
		}
		return result;
	}

	protected T find(String name) {
		T flag = map.get(name);
		if (flag == null) {
			flag = map.get(name.toLowerCase(Locale.ROOT));
		}
		if (flag == null) {
			throw new IllegalFormatException("Unknown flag name: '" + name + "'");
		}
		return flag;
	}

	protected static boolean isSeparator(char ch) {
		return ch == '|' || ch == ',' || ch == ';' || ch == '+' || Character.isWhitespace(ch);
	}
}
