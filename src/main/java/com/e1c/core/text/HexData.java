package com.e1c.core.text;

import com.e1c.base.BytesSegment;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.text.IHexData;
import com.e1c.core.exception.ErrorTools;
import com.e1c.meta.Immutable;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Binary data as hex text, two lower case digits per byte, e.g. "0aff".
 */
@Immutable
public class HexData implements IHexData {

	protected static final char[] digits = "0123456789abcdef".toCharArray();

	protected final String text;

	/**
	 * Takes hex text as it is; it is checked when decoded.
	 */
	public HexData(String text) {
		this.text = text;
	}

	/**
	 * Reads the whole stream, closes it and makes its hex text.
	 */
	public static HexData toText(Supplier<InputStream> data) {
		try (InputStream is = data.get()) {
			return toText(is.readAllBytes());
		} catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
	}

	protected static HexData toText(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			chars[i * 2] = digits[b >>> 4];
			chars[i * 2 + 1] = digits[b & 0x0f];
		}
		return new HexData(new String(chars));
	}

	/**
	 * Digits in either case; white space between bytes is skipped.
	 */
	@Override
	public BytesSegment getDecodedBytes() {
		byte[] bytes = new byte[text.length() / 2];
		int count = 0;
		int i = 0;
		int len = text.length();
		while (i < len) {
			char ch = text.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
				continue;
			}
			if (i + 1 >= len) {
				throw new IllegalFormatException("Odd number of hex digits: '" + text + "'");
			}
			bytes[count++] = (byte) ((digit(ch) << 4) | digit(text.charAt(i + 1)));
			i += 2;
		}
		return new BytesSegment(bytes, 0, count);
	}

	protected int digit(char ch) {
		int d = Character.digit(ch, 16);
		if (d < 0) {
			throw new IllegalFormatException("Illegal hex digit '" + ch + "' in '" + text + "'");
		}
		return d;
	}

	@Override
	public String toString() {
		return text;
	}
}
