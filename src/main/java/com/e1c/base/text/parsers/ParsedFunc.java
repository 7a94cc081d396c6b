package com.e1c.base.text.parsers;

import com.e1c.base.exception.ParseException;
import com.e1c.meta.Immutable;

import java.util.ArrayList;
import java.util.List;

/**
 * A name with a value, as parsed from a function-like item such as "take(10)", "idx(a,b)" or
 * "file". {@link #parse} gives a {@link FuncArgs} value.
 */
@Immutable
public class ParsedFunc<T> {

	public final String name;
	public final T value;

	public ParsedFunc(String name, T value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Reads "name", "name()" or "name(arg1,arg2,...)". The name and each argument are trimmed of
	 * white space. Arguments are split at commas outside nested parentheses, so "f(a(b,c),d)" has
	 * the arguments "a(b,c)" and "d"; "f()" has none and "f(a,,b)" has an empty second argument.
	 * 
	 * @throws ParseException when the name is empty, the closing parenthesis is missing or misplaced,
	 *                        or the parentheses do not balance
	 */
	public static ParsedFunc<FuncArgs> parse(String text) {
		int open = text.indexOf('(');
		String name = (open < 0 ? text : text.substring(0, open)).trim();
		if (name.isEmpty()) {
			throw new ParseException("Function name is empty: '" + text + "'");
		}
		if (open < 0) {
			if (text.indexOf(')') >= 0) {
				throw new ParseException("Unexpected ')' in function: '" + text + "'");
			}
			return new ParsedFunc<>(name, FuncArgs.Empty);
		}
		int close = text.lastIndexOf(')');
		if (close < open || !text.substring(close + 1).trim().isEmpty()) {
			throw new ParseException("Function must end with ')': '" + text + "'");
		}
		return new ParsedFunc<>(name, new FuncArgs(splitArgs(text, open + 1, close)));
	}

	protected static List<String> splitArgs(String text, int start, int end) {
		List<String> args = new ArrayList<>();
		if (text.substring(start, end).trim().isEmpty()) {
			return args;
		}
		int depth = 0;
		int argStart = start;
		for (int i = start; i < end; i++) {
			char ch = text.charAt(i);
			if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				if (--depth < 0) {
					throw new ParseException("Unbalanced ')' in function: '" + text + "'");
				}
			} else if (ch == ',' && depth == 0) {
				args.add(text.substring(argStart, i).trim());
				argStart = i + 1;
			}
		}
		if (depth != 0) {
			throw new ParseException("Unbalanced '(' in function: '" + text + "'");
		}
		args.add(text.substring(argStart, end).trim());
		return args;
	}
}
