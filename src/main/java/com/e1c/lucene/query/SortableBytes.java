package com.e1c.lucene.query;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.meta.Stateless;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.lucene.util.BytesRef;

/**
 * Lossless byte forms of big numbers whose unsigned byte order is the numeric order.
 * <p>
 * BigInteger: 4 bytes of the signed byte count (sign bit flipped, negative count for negative
 * values), then the two's complement bytes.
 * <p>
 * BigDecimal: a sign byte (0 negative, 1 zero, 2 positive), then for non-zero values the decimal
 * exponent of the first significant digit (4 bytes, sign bit flipped), the significant digits in
 * pairs (one byte per pair, pair + 1) and a 0 terminator; all bytes after the sign byte are
 * inverted for negative values.
 */
@Stateless
public class SortableBytes {

	protected static final byte SIGN_NEGATIVE = 0;
	protected static final byte SIGN_ZERO = 1;
	protected static final byte SIGN_POSITIVE = 2;

	public static byte[] fromBigInt(BigInteger value) {
		byte[] bytes = value.toByteArray();
		int len = value.signum() < 0 ? -bytes.length : bytes.length;
		byte[] result = new byte[4 + bytes.length];
		putSortableInt(len, result, 0);
		System.arraycopy(bytes, 0, result, 4, bytes.length);
		return result;
	}

	public static BigInteger toBigInt(BytesRef bytes) {
		if (bytes.length < 5) {
			throw new IllegalFormatException("Too short sortable BigInteger: " + bytes.length + " bytes");
		}
		int len = Math.abs(getSortableInt(bytes.bytes, bytes.offset));
		if (len != bytes.length - 4) {
			throw new IllegalFormatException("Invalid sortable BigInteger length: " + len);
		}
		return new BigInteger(bytes.bytes, bytes.offset + 4, len);
	}

	public static byte[] fromBigDecimal(BigDecimal value) {
		int signum = value.signum();
		if (signum == 0) {
			return new byte[] { SIGN_ZERO };
		}
		BigDecimal norm = value.stripTrailingZeros();
		String digits = norm.unscaledValue().abs().toString();
		int exponent = Math.toIntExact((long)digits.length() - norm.scale() - 1);
		int nPairs = (digits.length() + 1) / 2;
		byte[] result = new byte[1 + 4 + nPairs + 1];
		result[0] = signum < 0 ? SIGN_NEGATIVE : SIGN_POSITIVE;
		putSortableInt(exponent, result, 1);
		for (int i = 0; i < nPairs; i++) {
			int hi = digits.charAt(2 * i) - '0';
			int lo = 2 * i + 1 < digits.length() ? digits.charAt(2 * i + 1) - '0' : 0;
			result[5 + i] = (byte)(hi * 10 + lo + 1);
		}
		result[result.length - 1] = 0;
		if (signum < 0) {
			invert(result, 1, result.length);
		}
		return result;
	}

	/**
	 * Also reads a prefix of the full form, as points keep it (see BigDecimalPoint): the digits
	 * then end at the first terminator or padding byte, or at the end of the bytes.
	 */
	public static BigDecimal toBigDecimal(BytesRef bytes) {
		byte[] b = bytes.bytes;
		int start = bytes.offset;
		int end = bytes.offset + bytes.length;
		if (bytes.length < 1) {
			throw new IllegalFormatException("Empty sortable BigDecimal");
		}
		byte sign = b[start];
		if (sign == SIGN_ZERO) {
			return BigDecimal.ZERO;
		}
		if (sign != SIGN_NEGATIVE && sign != SIGN_POSITIVE) {
			throw new IllegalFormatException("Invalid sortable BigDecimal sign: " + sign);
		}
		if (bytes.length < 5) {
			throw new IllegalFormatException("Too short sortable BigDecimal: " + bytes.length + " bytes");
		}
		boolean negative = sign == SIGN_NEGATIVE;
		int mask = negative ? 0xFF : 0;
		byte[] exp = new byte[4];
		for (int i = 0; i < 4; i++) {
			exp[i] = (byte)((b[start + 1 + i] & 0xFF) ^ mask);
		}
		int exponent = getSortableInt(exp, 0);
		StringBuilder digits = new StringBuilder();
		for (int i = start + 5; i < end; i++) {
			int pair = ((b[i] & 0xFF) ^ mask) - 1;
			if (pair < 0 || pair > 99) {
				break;
			}
			digits.append((char)('0' + pair / 10)).append((char)('0' + pair % 10));
		}
		int len = digits.length();
		while (len > 1 && digits.charAt(len - 1) == '0') {
			len--;
		}
		if (len == 0) {
			throw new IllegalFormatException("Sortable BigDecimal has no digits");
		}
		BigInteger unscaled = new BigInteger(digits.substring(0, len));
		BigDecimal result = new BigDecimal(unscaled, len - 1 - exponent);
		return negative ? result.negate() : result;
	}

	/**
	 * Adds one to the unsigned big-endian number in the array; false when it overflows.
	 */
	public static boolean increment(byte[] bytes) {
		for (int i = bytes.length - 1; i >= 0; i--) {
			if (bytes[i] != (byte)0xFF) {
				bytes[i]++;
				return true;
			}
			bytes[i] = 0;
		}
		Arrays.fill(bytes, (byte)0xFF);
		return false;
	}

	/**
	 * Subtracts one from the unsigned big-endian number in the array; false when it underflows.
	 */
	public static boolean decrement(byte[] bytes) {
		for (int i = bytes.length - 1; i >= 0; i--) {
			if (bytes[i] != 0) {
				bytes[i]--;
				return true;
			}
			bytes[i] = (byte)0xFF;
		}
		Arrays.fill(bytes, (byte)0);
		return false;
	}

	protected static void putSortableInt(int value, byte[] dest, int offset) {
		int v = value ^ 0x80000000;
		dest[offset] = (byte)(v >>> 24);
		dest[offset + 1] = (byte)(v >>> 16);
		dest[offset + 2] = (byte)(v >>> 8);
		dest[offset + 3] = (byte)v;
	}

	protected static int getSortableInt(byte[] src, int offset) {
		int v = ((src[offset] & 0xFF) << 24) | ((src[offset + 1] & 0xFF) << 16)
			| ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF);
		return v ^ 0x80000000;
	}

	protected static void invert(byte[] bytes, int from, int to) {
		for (int i = from; i < to; i++) {
			bytes[i] = (byte)~bytes[i];
		}
	}
}
