package com.e1c.base;

import java.util.Arrays;

/**
 * A part of a byte array: length bytes from offset. The array is shared, not copied.
 */
public class BytesSegment {

	public final byte[] array;
	public final int offset;
	public final int length;

	public BytesSegment(byte[] array, int offset, int length) {
		this.array = array;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * An array holding just the segment's bytes: the shared array itself when the segment covers
	 * it whole, otherwise a copy.
	 */
	public byte[] getSegment() {
		if (offset == 0 && length == array.length)
			return array;
		return Arrays.copyOfRange(array, offset, offset + length);
	}
}
