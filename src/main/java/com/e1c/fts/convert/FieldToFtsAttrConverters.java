/*
 * Holds a map from FtsType to the converter that reads a Lucene field back into an FtsAttr, with
 * the same twenty keys that FtsAttrToFieldConverters uses for the opposite direction. The public
 * constructor fills the map from loadConverters. getConverter is a plain lookup and returns null
 * for a type without an entry.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;
import com.e1c.meta.Immutable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.index.IndexableField;

/**
 * Collection of all field to attribute converters
 */
@Immutable
public class FieldToFtsAttrConverters implements IFieldToFtsAttrConverters {
	
	/**
	 * Keyed by Object, though getConverter looks up only FtsType values; the protected constructor
	 * lets a subclass supply its own map.
	 */
	protected final Map<Object, IDirectConvert<IndexableField, FtsAttr>> converters;

	protected FieldToFtsAttrConverters(Map<Object, IDirectConvert<IndexableField, FtsAttr>> converters) {
		this.converters = Objects.requireNonNull(converters);
	}
	
	/**
	 * Default constructor
	 */
	public FieldToFtsAttrConverters() {
		this(loadConverters());
	}

	@Override
	public IDirectConvert<IndexableField, FtsAttr> getConverter(FtsType type) {
		return converters.get(type);
	}

	/**
	 * Builds a new HashMap on every call. One text reader serves Unknown, Text, Xml, HtmlPage and
	 * HtmlPart. One number reader serves Int32, Int64, Float32 and Float64, and one decimal reader
	 * serves Decimal128 and BigDecimal. Byte gets its own reader, in line with
	 * ConvertFtsNumberToField storing Byte as a one-byte array.
	 */
	public static Map<Object, IDirectConvert<IndexableField, FtsAttr>> loadConverters() {
		Map<Object, IDirectConvert<IndexableField, FtsAttr>> map = new HashMap<>();
		
		ConvertFieldToText textConv = new ConvertFieldToText();
		ConvertFieldToBigDecimal bigDecConv = new ConvertFieldToBigDecimal();
		ConvertFieldToNumber numConv = new ConvertFieldToNumber();
		
		map.put(FtsType.Unknown, textConv);
		map.put(FtsType.Byte, new ConvertFieldToByte());
		map.put(FtsType.Int16, new ConvertFieldToInt16());
		map.put(FtsType.Int32, numConv);
		map.put(FtsType.Int64, numConv);
		map.put(FtsType.Float32, numConv);
		map.put(FtsType.Float64, numConv);
		map.put(FtsType.Decimal128, bigDecConv);
		map.put(FtsType.BigDecimal, bigDecConv);
		map.put(FtsType.BigInteger, new ConvertFieldToBigInteger());
		map.put(FtsType.Uuid, new ConvertFieldToUuid());
		map.put(FtsType.Text, textConv);
		map.put(FtsType.Binary, new ConvertFieldToBinary());
		map.put(FtsType.Base64, new ConvertFieldToBase64());
		map.put(FtsType.Boolean, new ConvertFieldToBoolean());
		map.put(FtsType.Xml, textConv);
		map.put(FtsType.HtmlPage, textConv);
		map.put(FtsType.HtmlPart, textConv);
		map.put(FtsType.DateTime, new ConvertFieldToDateTime());
		map.put(FtsType.Uri, new ConvertFieldToUri());
		return map;
	}
	
}
