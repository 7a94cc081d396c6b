package com.e1c.core.id;

import com.e1c.meta.OnlyUnits;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * UUIDs as 16 bytes: the most significant long, then the least significant one, both big-endian.
 */
@OnlyUnits
public final class UuidTools {

	private static final int SIZE = 16;

	private UuidTools() {
	}

	public static byte[] toBytes(UUID uuid) {
		return ByteBuffer.allocate(SIZE)
			.putLong(uuid.getMostSignificantBits())
			.putLong(uuid.getLeastSignificantBits())
			.array();
	}

	public static UUID fromBytes(byte[] bytes) {
		if (bytes.length != SIZE)
			throw new IllegalArgumentException("A UUID takes " + SIZE + " bytes, got " + bytes.length);
		return fromBytes(ByteBuffer.wrap(bytes));
	}

	/** Reads the 16 bytes from the buffer's position; the position is not moved. */
	public static UUID fromBytes(ByteBuffer buf) {
		int p = buf.position();
		return new UUID(buf.getLong(p), buf.getLong(p + 8));
	}
}
