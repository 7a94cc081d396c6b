/*
 * Turns a numeric attribute into Lucene fields chosen by the attribute's declared FtsType, not by
 * the runtime class of its value. It builds an indexed point field for exact and range queries
 * and, when the attribute is stored, a StoredField with the same value. A null value, or a type
 * outside the six numeric cases, yields an empty array.
 */
package com.e1c.fts.convert;

import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;

/**
 * Convert FTS numbers to Lucene fields
 */
public class ConvertFtsNumberToField extends FtsAttrToFieldConvertAbstract {

	@Override
	public Field[] convert(FtsAttr attr) {
		if (attr.value == null) {
			return new Field[0];
		}
		String id = FtsAttrId.makeFullName(attr);
		Field[] fields = new Field[attr.stored ? 2 : 1];
		// The value must be a Number; the type only picks which Java narrowing accessor reads it,
		// such as intValue or floatValue.
		Number num = (Number)attr.value;
		switch (attr.type) {
		case Int32: {
			fields[0] = new IntPoint(id, num.intValue());
			if (attr.stored) {
				fields[1] = new StoredField(id, num.intValue());
			} 
			break;
		}
		case Int64: {
			fields[0] = new LongPoint(id, num.longValue());
			if (attr.stored) {
				fields[1] = new StoredField(id, num.longValue());
			} 
			break;
		}
		// Int16 uses the int point encoding, so short values are searched with IntPoint queries.
		case Int16: {
			fields[0] = new IntPoint(id, num.intValue());
			if (attr.stored) {
				fields[1] = new StoredField(id, num.intValue());
			} 
			break;
		}
		// Byte is indexed as an int point but stored as a one-byte array, so an int value of 200
		// is indexed as 200 but stored as the signed byte -56.
		case Byte: {
			fields[0] = new IntPoint(id, num.intValue());
			if (attr.stored) {
				byte[] b = new byte[1];
				b[0] = num.byteValue();
				fields[1] = new StoredField(id, b);
			} 
			break;
		}
		case Float32: {
			fields[0] = new FloatPoint(id, num.floatValue());
			if (attr.stored) {
				fields[1] = new StoredField(id, num.floatValue());
			} 
			break;
		}
		case Float64: {
			fields[0] = new DoublePoint(id, num.doubleValue());
			if (attr.stored) {
				fields[1] = new StoredField(id, num.doubleValue());
			} 
			break;
		}
		// Any other FtsType produces no fields rather than an error.
		default: {
			return new Field[0];
		}}
		return fields;
	}
}
