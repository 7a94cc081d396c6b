/*
 * Converter from Base64Text to BytesSegment that gives null for null and otherwise returns
 * whatever getDecodedBytes yields, so decoding and its failures belong to Base64Text.
 */
package com.e1c.core.convert;

import com.e1c.base.BytesSegment;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.text.Base64Text;

/**
 * Decodes Base64 text.
 */
public class ConvertBase64ToBytesSegment implements IDirectConvert<Base64Text, BytesSegment> {

	@Override
	public Class<?> getOriginType() {
		return Base64Text.class;
	}

	@Override
	public Class<?> getTargetType() {
		return BytesSegment.class;
	}

	@Override
	public BytesSegment convert(Base64Text value) {
		return value == null ? null : value.getDecodedBytes();
	}
}
