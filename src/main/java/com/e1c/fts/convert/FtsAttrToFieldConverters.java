/*
 * Maps each FtsType to the converter that turns an attribute of that type into Lucene fields. The
 * public constructor fills the map from loadConverters. getConverter raises FtsNotFoundException
 * for a missing entry instead of returning null, and several types share one converter instance.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;
import com.e1c.meta.Immutable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.document.Field;

/**
 * Collection of FTS attribute to field converters 
 */
@Immutable
public class FtsAttrToFieldConverters implements IFtsAttrToFieldConverters {
	
	protected final Map<Object, IDirectConvert<FtsAttr, Field[]>> converters;

	/**
	 * Default constructor
	 */
	public FtsAttrToFieldConverters() {
		this(loadConverters());
	}
	
	protected FtsAttrToFieldConverters(Map<Object, IDirectConvert<FtsAttr, Field[]>> converters) {
		this.converters = Objects.requireNonNull(converters);
	}

	/**
	 * Callers never receive null; a null type also ends here as not found, since HashMap.get(null)
	 * finds no entry in the default map.
	 */
	@Override
	public IDirectConvert<FtsAttr, Field[]> getConverter(FtsType type) throws FtsNotFoundException {
		IDirectConvert<FtsAttr, Field[]> conv = converters.get(type);
		if (conv == null) {
			throw new FtsNotFoundException("Converter not found for type: " + type);
		}
		return conv;
	}

	/**
	 * Builds a new HashMap on every call. Unknown, Text, Xml, HtmlPage and HtmlPart share one
	 * tokenized text converter. All six fixed-width numeric types share ConvertFtsNumberToField,
	 * which branches on the attribute's type, and Decimal128 and BigDecimal share one decimal
	 * converter. DateTime and Uri have their own converters, and the Uri converter lowercases its
	 * value before indexing.
	 */
	public static Map<Object, IDirectConvert<FtsAttr, Field[]>> loadConverters() {
		Map<Object, IDirectConvert<FtsAttr, Field[]>> map = new HashMap<>();
		
		ConvertFtsTextToField textConv = new ConvertFtsTextToField();
		ConvertFtsNumberToField numConv = new ConvertFtsNumberToField();
		ConvertFtsBigDecimalToField bigDecConv = new ConvertFtsBigDecimalToField();
		
		map.put(FtsType.Unknown, textConv);
		map.put(FtsType.Byte, numConv);
		map.put(FtsType.Int16, numConv);
		map.put(FtsType.Int32, numConv);
		map.put(FtsType.Int64, numConv);
		map.put(FtsType.Float32, numConv);
		map.put(FtsType.Float64, numConv);
		map.put(FtsType.Decimal128, bigDecConv);
		map.put(FtsType.BigDecimal, bigDecConv);
		map.put(FtsType.BigInteger, new ConvertFtsBigIntegerToField());
		map.put(FtsType.Uuid, new ConvertFtsUuidToField());
		map.put(FtsType.Text, textConv);
		map.put(FtsType.Binary, new ConvertFtsBinaryToField());
		map.put(FtsType.Base64, new ConvertFtsBase64ToField());
		map.put(FtsType.Boolean, new ConvertFtsBooleanToField());
		map.put(FtsType.Xml, textConv);
		map.put(FtsType.HtmlPage, textConv);
		map.put(FtsType.HtmlPart, textConv);
		map.put(FtsType.DateTime, new ConvertFtsDateTimeToField());
		map.put(FtsType.Uri, new ConvertFtsUriToField());
		return map;
	}
}
