package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.id.UuidTools;

import java.util.UUID;

/**
 * A UUID to its 16 bytes, in the UuidTools layout the index uses.
 */
public class ConvertUuidToBytes implements IDirectConvert<UUID, byte[]> {

	@Override
	public Class<?> getOriginType() {
		return UUID.class;
	}

	@Override
	public Class<?> getTargetType() {
		return byte[].class;
	}

	@Override
	public byte[] convert(UUID value) {
		return value == null ? null : UuidTools.toBytes(value);
	}
}
