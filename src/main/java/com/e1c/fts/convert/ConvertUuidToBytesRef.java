/*
 * Wraps a UUID's byte form from UuidTools in a Lucene BytesRef, giving the same bytes that
 * ConvertFtsUuidToField indexes and stores for a UUID attribute.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.id.UuidTools;

import java.util.UUID;

import org.apache.lucene.util.BytesRef;

public class ConvertUuidToBytesRef implements IDirectConvert<UUID, BytesRef> {

	public ConvertUuidToBytesRef() {
	}

	@Override
	public Class<?> getTargetType() {
		return BytesRef.class;
	}

	@Override
	public Class<?> getOriginType() {
		return UUID.class;
	}

	@Override
	public BytesRef convert(UUID value) {
		return new BytesRef(UuidTools.toBytes(value));
	}
}
