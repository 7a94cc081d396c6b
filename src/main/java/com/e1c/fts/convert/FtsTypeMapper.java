/*
 * Maps each FtsType to the Java class that values are converted into; textToInnerTypes uses it to
 * pick a text converter. Several types share a class: Unknown, Text, Xml, HtmlPage and HtmlPart
 * map to String, and Decimal128 and BigDecimal both map to BigDecimal. findJavaType returns null
 * for an unmapped type; getJavaType throws FtsNotFoundException instead.
 */
package com.e1c.fts.convert;

import com.e1c.core.text.Base64Text;
import com.e1c.core.text.HexData;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.model.FtsType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

public class FtsTypeMapper {

	public static final Map<FtsType, Class<?>> typeMap;

	static {
		// EnumMap.get returns null for a null key, so getJavaType(null) throws
		// FtsNotFoundException rather than NullPointerException.
		typeMap = new EnumMap<>(FtsType.class);
		// Unknown maps to String, so text values of attributes with no set type stay strings after
		// conversion.
		typeMap.put(FtsType.Unknown, String.class);
		typeMap.put(FtsType.Byte, Byte.class);
		typeMap.put(FtsType.Int16, Short.class);
		typeMap.put(FtsType.Int32, Integer.class);
		typeMap.put(FtsType.Int64, Long.class);
		typeMap.put(FtsType.Float32, Float.class);
		typeMap.put(FtsType.Float64, Double.class);
		typeMap.put(FtsType.Decimal128, BigDecimal.class);
		typeMap.put(FtsType.BigInteger, BigInteger.class);
		typeMap.put(FtsType.BigDecimal, BigDecimal.class);
		typeMap.put(FtsType.Uuid, UUID.class);
		typeMap.put(FtsType.Text, String.class);
		typeMap.put(FtsType.Binary, HexData.class);
		typeMap.put(FtsType.Base64, Base64Text.class);
		typeMap.put(FtsType.Boolean, Boolean.class);
		typeMap.put(FtsType.Xml, String.class);
		typeMap.put(FtsType.HtmlPage, String.class);
		typeMap.put(FtsType.HtmlPart, String.class);
		typeMap.put(FtsType.DateTime, DateTime.class);
		typeMap.put(FtsType.Uri, URI.class);
	}

	/**
	 * Returns null when the type has no mapping.
	 */
	public static Class<?> findJavaType(FtsType type) {
		return typeMap.get(type);
	}

	/**
	 * Use this overload when a missing mapping must fail; the message names the FtsType.
	 */
	public static Class<?> getJavaType(FtsType type) {
		Class<?> clazz = typeMap.get(type);
		if (clazz == null)
			throw new FtsNotFoundException("Cannot find Java class for FtsType." + type);
		else
			return clazz;
	}
}
