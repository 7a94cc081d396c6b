package com.e1c.lucene.document;

import com.e1c.lucene.query.SortableBytes;

import java.math.BigDecimal;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.util.BytesRef;

/**
 * An indexed one-dimensional BigDecimal point of {@link #BYTES} bytes: the first bytes of the
 * {@link SortableBytes#fromBigDecimal sortable form}, padded with zeros. The point keeps the
 * order of the values; values that differ only after about 22 significant digits share a point.
 */
public class BigDecimalPoint extends Field {

	public static final int BYTES = 16;

	public static final FieldType TYPE;

	static {
		FieldType type = new FieldType();
		type.setDimensions(1, BYTES);
		type.freeze();
		TYPE = type;
	}

	public BigDecimalPoint(String name, BigDecimal value) {
		super(name, TYPE);
		byte[] packed = new byte[BYTES];
		encodeDimension(value, packed, 0);
		fieldsData = new BytesRef(packed);
	}

	public static void encodeDimension(BigDecimal value, byte[] dest, int offset) {
		byte[] sortable = SortableBytes.fromBigDecimal(value);
		int len = Math.min(BYTES, sortable.length);
		System.arraycopy(sortable, 0, dest, offset, len);
	}

	/**
	 * Decodes the sortable form, whole (as the stored copy keeps it) or cut to a point.
	 */
	public static BigDecimal toBigDecimal(BytesRef bytes) {
		return SortableBytes.toBigDecimal(bytes);
	}
}
