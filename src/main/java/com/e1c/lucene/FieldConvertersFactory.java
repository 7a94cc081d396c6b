/*
 * Builds a FieldConverters triple for each supported kind of value from shared conversion classes,
 * and FieldConvertersProvider calls these methods when it builds its type map. Each triple defines
 * how a value is written to the index, how a stored value is turned back into the original value,
 * and how query text is parsed.
 */
package com.e1c.lucene;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.convert.ConvertBytesToUuid;
import com.e1c.core.convert.ConvertIntegerToBoolean;
import com.e1c.core.convert.ConvertLongToDate;
import com.e1c.core.convert.ConvertObjectToBigDecimal;
import com.e1c.core.convert.ConvertObjectToBigInteger;
import com.e1c.core.convert.ConvertObjectToDate;
import com.e1c.core.convert.ConvertObjectToDateTime;
import com.e1c.core.convert.ConvertObjectToDouble;
import com.e1c.core.convert.ConvertObjectToFloat;
import com.e1c.core.convert.ConvertObjectToInteger;
import com.e1c.core.convert.ConvertObjectToLong;
import com.e1c.core.convert.ConvertSameTypes;
import com.e1c.core.convert.ConvertShortToInteger;
import com.e1c.core.convert.ConvertStringToBigDecimal;
import com.e1c.core.convert.ConvertStringToBigIntegerLoyal;
import com.e1c.core.convert.ConvertStringToBoolean;
import com.e1c.core.convert.ConvertStringToDouble;
import com.e1c.core.convert.ConvertStringToFloat;
import com.e1c.core.convert.ConvertStringToIntegerLoyal;
import com.e1c.core.convert.ConvertStringToLongLoyal;
import com.e1c.core.convert.ConvertStringToShortLoyal;
import com.e1c.core.convert.ConvertStringToUuid;
import com.e1c.core.convert.ConvertUuidToBytes;
import com.e1c.fts.convert.ConvertStringToDate;
import com.e1c.fts.convert.ConvertStringToDateTime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.UUID;

/**
 * Each method returns new converter instances; the raw IDirectConvert casts of ConvertSameTypes
 * skip generic checks, so there the declared type arguments only show the intended types.
 */
public class FieldConvertersFactory {

    public static FieldConverters fromByte() {
        // The stored copy is one byte, while the value is indexed as an int point and read from
        // text as a decimal number.
        IDirectConvert<byte[], byte[]> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(byte[].class);
        // The write side and the text side both give Integer, so a parsed query value has the same
        // int form as the indexed value.
        IDirectConvert<Object, Integer> originalToLucene = new ConvertObjectToInteger();
        IDirectConvert<String, Integer> textToOriginal = new ConvertStringToIntegerLoyal();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    public static FieldConverters fromInt16() {
        // Values are indexed as int points, like Int32.
        IDirectConvert<Short, Integer> luceneToOriginal = new ConvertShortToInteger();
        IDirectConvert<Object, Integer> originalToLucene = new ConvertObjectToInteger();
        // Read-back values come out as Integer through ConvertShortToInteger, while query text
        // parses to the narrower Short.
        IDirectConvert<String, Short> textToOriginal = new ConvertStringToShortLoyal();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * Integer on every side, so reading back passes the stored Integer through unchanged.
     */
    public static FieldConverters fromInt32() {
        IDirectConvert<Integer, Integer> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(Integer.class);
        IDirectConvert<Object, Integer> originalToLucene = new ConvertObjectToInteger();
        IDirectConvert<String, Integer> textToOriginal = new ConvertStringToIntegerLoyal();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * Long on every side; query text goes through the Loyal long parser.
     */
    public static FieldConverters fromInt64() {
        IDirectConvert<Long, Long> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(Long.class);
        IDirectConvert<Object, Long> originalToLucene = new ConvertObjectToLong();
        IDirectConvert<String, Long> textToOriginal = new ConvertStringToLongLoyal();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * Float on every side, so the stored form and the original form are the same value.
     */
    public static FieldConverters fromFloat32() {
        IDirectConvert<Float, Float> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(Float.class);
        IDirectConvert<Object, Float> originalToLucene = new ConvertObjectToFloat();
        IDirectConvert<String, Float> textToOriginal = new ConvertStringToFloat();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * Double on every side, matching the Float32 layout at the wider precision.
     */
    public static FieldConverters fromFloat64() {
        IDirectConvert<Double, Double> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(Double.class);
        IDirectConvert<Object, Double> originalToLucene = new ConvertObjectToDouble();
        IDirectConvert<String, Double> textToOriginal = new ConvertStringToDouble();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * The provider uses this layout for both Decimal128 and BigDecimal, so the two types index and
     * parse alike.
     */
    public static FieldConverters fromBigDecimal() {
        IDirectConvert<BigDecimal, BigDecimal> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(BigDecimal.class);
        IDirectConvert<Object, BigDecimal> originalToLucene = new ConvertObjectToBigDecimal();
        IDirectConvert<String, BigDecimal> textToOriginal = new ConvertStringToBigDecimal();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * BigInteger on every side; query text goes through the Loyal big-integer parser.
     */
    public static FieldConverters fromBigInt() {
        IDirectConvert<BigInteger, BigInteger> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(BigInteger.class);
        IDirectConvert<Object, BigInteger> originalToLucene = new ConvertObjectToBigInteger();
        IDirectConvert<String, BigInteger> textToOriginal = new ConvertStringToBigIntegerLoyal();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * The index holds a long that is read back as a Date; the provider maps FtsType.DateTime to
     * this method.
     */
    public static FieldConverters fromDate() {
        IDirectConvert<Long, Date> luceneToOriginal = new ConvertLongToDate();
        IDirectConvert<Object, Date> originalToLucene = new ConvertObjectToDate();
        IDirectConvert<String, Date> textToOriginal = new ConvertStringToDate();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * Raw types, with separate instances of ConvertObjectToDateTime for both directions, so the
     * stored form and the original form are whatever that class produces, and no generic check
     * applies.
     */
    public static FieldConverters fromDateTime() {
        IDirectConvert luceneToOriginal = new ConvertObjectToDateTime();
        IDirectConvert originalToLucene = new ConvertObjectToDateTime();
        IDirectConvert textToOriginal = new ConvertStringToDateTime();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * A UUID is written as a byte array and rebuilt from it, and query text is parsed straight
     * into a UUID.
     */
    public static FieldConverters fromUuid() {
        IDirectConvert<byte[], UUID> luceneToOriginal = new ConvertBytesToUuid();
        IDirectConvert<UUID, byte[]> originalToLucene = new ConvertUuidToBytes();
        IDirectConvert<String, UUID> textToOriginal = new ConvertStringToUuid();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * One instance serves all three roles, making this an identity on String; the provider calls
     * this method separately for Unknown, Text and Uri, so each of those types gets its own
     * instance.
     */
    public static FieldConverters fromText() {
        IDirectConvert<String, String> luceneToOriginal = (IDirectConvert) new ConvertSameTypes(String.class);
        IDirectConvert<String, String> originalToLucene = luceneToOriginal;
        IDirectConvert<String, String> textToOriginal = originalToLucene;
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

    /**
     * Booleans are indexed as integers and read back through ConvertIntegerToBoolean; the raw
     * types skip generic checks.
     */
    public static FieldConverters fromBoolean() {
        IDirectConvert luceneToOriginal = new ConvertIntegerToBoolean();
        IDirectConvert originalToLucene = new ConvertObjectToInteger();
        IDirectConvert textToOriginal = new ConvertStringToBoolean();
        return new FieldConverters(originalToLucene, luceneToOriginal, textToOriginal);
    }

}
