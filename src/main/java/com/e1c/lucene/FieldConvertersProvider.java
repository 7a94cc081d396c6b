/*
 * Builds an EnumMap from FtsType to converters once per instance and answers lookups from it.
 * Several types share one layout: Unknown, Text and Uri use the text layout, and Decimal128 and
 * BigDecimal use the decimal one. Some types are stored as null, so getConverters returns null for
 * them, just as it does for any type left out of the map.
 */
package com.e1c.lucene;

import com.e1c.fts.api.model.FtsType;
import com.e1c.meta.Immutable;

import java.util.EnumMap;
import java.util.Map;

@Immutable
public class FieldConvertersProvider implements IFieldConvertersProvider {

    /**
     * This initializer calls the overridable loadConverters during construction, before any
     * subclass fields are set.
     */
    protected final Map<FtsType, FieldConverters> converters = loadConverters();

    protected Map<FtsType, FieldConverters> loadConverters() {
        Map<FtsType, FieldConverters> map = new EnumMap<>(FtsType.class);
        map.put(FtsType.Unknown, FieldConvertersFactory.fromText());
        map.put(FtsType.Byte, FieldConvertersFactory.fromByte());
        map.put(FtsType.Int16, FieldConvertersFactory.fromInt16());
        map.put(FtsType.Int32, FieldConvertersFactory.fromInt32());
        map.put(FtsType.Int64, FieldConvertersFactory.fromInt64());
        map.put(FtsType.Float32, FieldConvertersFactory.fromFloat32());
        map.put(FtsType.Float64, FieldConvertersFactory.fromFloat64());
        map.put(FtsType.Decimal128, FieldConvertersFactory.fromBigDecimal());
        map.put(FtsType.BigInteger, FieldConvertersFactory.fromBigInt());
        map.put(FtsType.BigDecimal, FieldConvertersFactory.fromBigDecimal());
        map.put(FtsType.Uuid, FieldConvertersFactory.fromUuid());
        map.put(FtsType.Text, FieldConvertersFactory.fromText());
        // types without converters
        map.put(FtsType.Binary, null);
        map.put(FtsType.Base64, null);
        map.put(FtsType.Boolean, FieldConvertersFactory.fromBoolean());
        map.put(FtsType.Xml, null);
        map.put(FtsType.HtmlPage, null);
        map.put(FtsType.HtmlPart, null);
        // DateTime gets the long-backed Date layout of fromDate, not fromDateTime.
        map.put(FtsType.DateTime, FieldConvertersFactory.fromDate());
        map.put(FtsType.Uri, FieldConvertersFactory.fromText());
        return map;
    }

    @Override
    public FieldConverters getConverters(FtsType type) {
        return converters.get(type);
    }

}
