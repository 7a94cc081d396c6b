package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.core.text.HexData;

/**
 * Reads bytes written as hex text, two digits per byte, e.g. "0aff".
 */
public class ConvertStringToBytes implements IDirectConvert<String, byte[]> {

	@Override
	public Class<?> getOriginType() {
		return String.class;
	}

	@Override
	public Class<?> getTargetType() {
		return byte[].class;
	}

	@Override
	public byte[] convert(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new HexData(value.trim()).getDecodedBytes().getSegment();
		} catch (RuntimeException ex) {
			throw new ConvertException(value, getOriginType(), getTargetType(), ex);
		}
	}
}
