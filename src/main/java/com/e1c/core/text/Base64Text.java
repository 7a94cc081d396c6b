package com.e1c.core.text;

import com.e1c.base.BytesSegment;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.text.IHexData;
import com.e1c.meta.Immutable;

import java.util.Base64;

/**
 * Binary data as Base64 text (RFC 4648 alphabet, with padding).
 */
@Immutable
public class Base64Text implements IHexData {

	protected final String text;

	/**
	 * Takes Base64 text as it is; it is checked when decoded.
	 */
	public Base64Text(String text) {
		this.text = text;
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped, as in MIME.
	 */
	@Override
	public BytesSegment getDecodedBytes() {
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(text);
			return new BytesSegment(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			throw new IllegalFormatException("Illegal Base64 text: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
