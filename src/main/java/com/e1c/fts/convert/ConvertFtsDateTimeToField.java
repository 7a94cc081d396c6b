/*
 * Turns a date-time attribute into Lucene fields named by the attribute's full name: a LongPoint
 * over epoch milliseconds for exact and range queries, plus a StoredField with the same value when
 * the attribute is stored, so hits can read it back. Date, IDateTime and any Number are accepted,
 * a null value yields no fields, and any other class raises IllegalFormatException.
 */
package com.e1c.fts.convert;

import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.time.IDateTime;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;

import java.util.Date;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.StoredField;

/**
 * Convert FTS date/time to Lucene fields
 */
public class ConvertFtsDateTimeToField extends FtsAttrToFieldConvertAbstract {

	@Override
	public Field[] convert(FtsAttr attr) {
		String id = FtsAttrId.makeFullName(attr);
		Field[] fields = new Field[attr.stored ? 2 : 1];
		Object value = attr.value;
		if (value instanceof Date) {
			Date date = (Date)value;
			fields[0] = new LongPoint(id, date.getTime());
			if (attr.stored) {
				fields[1] = new StoredField(id, date.getTime());
			}
		} else if (value instanceof IDateTime) {
			IDateTime date = (IDateTime)value;
			fields[0] = new LongPoint(id, date.toEpochMilli());
			if (attr.stored) {
				fields[1] = new StoredField(id, date.toEpochMilli());
			}
		} else if (value instanceof Number) {
			Number num = (Number)value;
			// A fractional Number is truncated by longValue, so 1.9 is indexed as 1 millisecond.
			fields[0] = new LongPoint(id, num.longValue());
			if (attr.stored) {
				fields[1] = new StoredField(id, num.longValue());
			}
		} else if (value == null) {
			return new Field[0];
		} else {
			throw new IllegalFormatException("Unsupported attribute value class: " + value.getClass().getName());
		}
		return fields;
	}
	
	/**
	 * Formats through Lucene DateTools at SECOND resolution, giving a sortable timestamp string
	 * truncated to whole seconds.
	 */
	protected static String dateToStr(Date value) {
		return DateTools.dateToString(value, DateTools.Resolution.SECOND);
	}
	
	protected static String longToDateStr(long value) {
		return dateToStr(new Date(value));
	}
}
