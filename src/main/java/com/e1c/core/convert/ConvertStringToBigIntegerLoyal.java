package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;

import java.math.BigInteger;

/**
 * Reads the whole number at the start of a text, leniently: white space around it, a leading
 * plus and digit group separators (spaces, '_', '\'') are skipped, and reading stops at the first
 * other character, so "1 000,50" gives 1000.
 */
public class ConvertStringToBigIntegerLoyal implements IDirectConvert<String, BigInteger> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return BigInteger.class;
	}

	@Override
	public BigInteger convert(String value) {
		if (value == null) {
			return null;
		}
		BigInteger result = read(value);
		if (result == null) {
			throw new ConvertException(value, getOriginType(), getTargetType(), null);
		}
		return result;
	}

	/**
	 * The number at the start of the text, or null when the text does not start with one.
	 */
	protected static BigInteger read(String text) {
		int len = text.length();
		int i = 0;
		while (i < len && isSpace(text.charAt(i))) {
			i++;
		}
		boolean negative = false;
		if (i < len && (text.charAt(i) == '-' || text.charAt(i) == '+')) {
			negative = text.charAt(i) == '-';
			i++;
		}
		StringBuilder digits = new StringBuilder(len);
		if (negative) {
			digits.append('-');
		}
		int nDigits = 0;
		while (i < len) {
			char ch = text.charAt(i);
			if (ch >= '0' && ch <= '9') {
				digits.append(ch);
				nDigits++;
			} else if (!(nDigits > 0 && isGroupSeparator(ch) && i + 1 < len && isDigit(text.charAt(i + 1)))) {
				break;
			}
			i++;
		}
		return nDigits == 0 ? null : new BigInteger(digits.toString());
	}

	/**
	 * A lenient read that must fit the range of a long, else ConvertException.
	 */
	protected static long readLong(String value, Class<?> targetType, long min, long max) {
		BigInteger result = read(value);
		if (result == null || result.bitLength() > 63 || result.longValue() < min || result.longValue() > max) {
			throw new ConvertException(value, String.class, targetType, null);
		}
		return result.longValue();
	}

	protected static boolean isDigit(char ch) {
		return ch >= '0' && ch <= '9';
	}

	protected static boolean isSpace(char ch) {
		return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
	}

	protected static boolean isGroupSeparator(char ch) {
		return isSpace(ch) || ch == '_' || ch == '\'';
	}
}
