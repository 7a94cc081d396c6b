/*
 * Turns a byte array into a UUID through UuidTools.fromBytes; null gives null, and any runtime
 * failure there is rethrown as ConvertException.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.core.id.UuidTools;

import java.util.UUID;

/**
 * 16 bytes in the UuidTools layout to a UUID.
 */
public class ConvertBytesToUuid implements IDirectConvert<byte[], UUID> {

	@Override
	public Class<?> getOriginType() {
		return byte[].class;
	}

	@Override
	public Class<?> getTargetType() {
		return UUID.class;
	}

	@Override
	public UUID convert(byte[] value) {
		if (value == null) {
			return null;
		}
		try {
			return UuidTools.fromBytes(value);
		} catch (RuntimeException ex) {
			// The message holds only the array length, for example "15 bytes", not the bytes; the
			// original exception is kept as the cause.
			throw new ConvertException(value.length + " bytes", getOriginType(), getTargetType(), ex);
		}
	}
}
