package com.e1c.core.xml;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.ConvertException;
import com.e1c.base.text.IHexData;
import com.e1c.core.convert.ConvertSameTypes;
import com.e1c.core.convert.ConvertStringToBigDecimal;
import com.e1c.core.convert.ConvertStringToBigIntegerLoyal;
import com.e1c.core.convert.ConvertStringToBoolean;
import com.e1c.core.convert.ConvertStringToDouble;
import com.e1c.core.convert.ConvertStringToFloat;
import com.e1c.core.convert.ConvertStringToIntegerLoyal;
import com.e1c.core.convert.ConvertStringToLongLoyal;
import com.e1c.core.convert.ConvertStringToShortLoyal;
import com.e1c.core.convert.ConvertStringToUuid;
import com.e1c.core.convert.ConvertUriToString;
import com.e1c.core.convert.DirectConvertContainer;
import com.e1c.core.text.Base64Text;
import com.e1c.core.text.HexData;
import com.e1c.core.time.AnyDate;
import com.e1c.core.time.DateTime;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.util.Date;
import java.util.UUID;
import java.util.function.Function;

/**
 * Converters between the text of XML values and the standard value types: String, Byte, Short,
 * Integer, Long, Float, Double, BigDecimal, BigInteger, Boolean, UUID, URI, DateTime, HexData and
 * Base64Text. Text is read leniently (white space around values, digit group separators in whole
 * numbers, any date form AnyDate reads). Values are written as Java writes them, except
 * BigDecimal without exponent and dates (any Date) as local ISO 8601, e.g. "2024-01-31T12:34:56".
 */
public class StandardXmlConverters extends DirectConvertContainer {

	public StandardXmlConverters() {
		add(new ConvertSameTypes(String.class));

		add(new Convert<String, Byte>(String.class, Byte.class, s -> Byte.valueOf(s.trim())));
		add(new ConvertStringToShortLoyal());
		add(new ConvertStringToIntegerLoyal());
		add(new ConvertStringToLongLoyal());
		add(new ConvertStringToFloat());
		add(new ConvertStringToDouble());
		add(new ConvertStringToBigDecimal());
		add(new ConvertStringToBigIntegerLoyal());
		add(new ConvertStringToBoolean());
		add(new ConvertStringToUuid());
		add(new Convert<String, URI>(String.class, URI.class, s -> URI.create(s.trim())));
		add(new Convert<String, DateTime>(String.class, DateTime.class, AnyDate::parse));
		add(new Convert<String, HexData>(String.class, HexData.class, s -> new HexData(s.trim())));
		add(new Convert<String, Base64Text>(String.class, Base64Text.class, Base64Text::new));

		for (Class<?> type : new Class<?>[] { Byte.class, Short.class, Integer.class, Long.class, Float.class,
				Double.class, BigInteger.class, Boolean.class, UUID.class, IHexData.class }) {
			add(new Convert<Object, String>(type, String.class, Object::toString));
		}
		add(new Convert<BigDecimal, String>(BigDecimal.class, String.class, BigDecimal::toPlainString));
		add(new ConvertUriToString());
		add(new Convert<Date, String>(Date.class, String.class, date -> DateTime.of(date).toString()));
	}

	/**
	 * A converter made of a function; null gives null and failures are thrown as
	 * ConvertException.
	 */
	protected static class Convert<S, T> implements IDirectConvert<S, T> {

		protected final Class<?> originType;
		protected final Class<?> targetType;
		protected final Function<S, T> func;

		public Convert(Class<?> originType, Class<?> targetType, Function<S, T> func) {
			this.originType = originType;
			this.targetType = targetType;
			this.func = func;
		}

		@Override
		public Class<?> getOriginType() {
			return originType;
		}

		@Override
		public Class<?> getTargetType() {
			return targetType;
		}

		@Override
		public T convert(S value) {
			if (value == null) {
				return null;
			}
			try {
				return func.apply(value);
			} catch (ConvertException e) {
				throw e;
			} catch (RuntimeException e) {
				throw new ConvertException(value, originType, targetType, e);
			}
		}
	}
}
