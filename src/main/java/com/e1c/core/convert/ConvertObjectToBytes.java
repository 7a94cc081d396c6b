package com.e1c.core.convert;

import com.e1c.base.BytesSegment;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.base.text.IHexData;
import com.e1c.core.id.UuidTools;

import java.util.UUID;

/**
 * Byte arrays as they are; byte segments and hex or Base64 data as their bytes, a UUID as its 16
 * bytes, a Byte as one byte, and text as hex digits ({@link ConvertStringToBytes}).
 */
public class ConvertObjectToBytes implements IDirectConvert<Object, byte[]> {

	protected final ConvertStringToBytes fromString = new ConvertStringToBytes();

	@Override
	public Class<?> getOriginType() {
		return Object.class;
	}

	@Override
	public Class<?> getTargetType() {
		return byte[].class;
	}

	@Override
	public byte[] convert(Object value) {
		if (value == null || value instanceof byte[]) {
			return (byte[])value;
		}
		if (value instanceof BytesSegment) {
			return ((BytesSegment)value).getSegment();
		}
		if (value instanceof IHexData) {
			return ((IHexData)value).getDecodedBytes().getSegment();
		}
		if (value instanceof UUID) {
			return UuidTools.toBytes((UUID)value);
		}
		if (value instanceof Byte) {
			return new byte[] { (Byte)value };
		}
		if (value instanceof CharSequence) {
			return fromString.convert(value.toString());
		}
		throw new ConvertException(value, value.getClass(), getTargetType(), null);
	}
}
