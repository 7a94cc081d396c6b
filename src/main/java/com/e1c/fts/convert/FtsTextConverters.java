/*
 * Builds the text converters on top of the standard XML converters and adds a BytesRef-to-hex-text
 * conversion. Every from-text converter, and every converter whose source is a CharSequence, is
 * wrapped with ConvertPassNullOrEmpty; other converters get ConvertPassNull.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.convert.ConvertPassNull;
import com.e1c.core.convert.ConvertPassNullOrEmpty;
import com.e1c.core.text.HexData;
import com.e1c.core.xml.StandardXmlConverters;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.apache.lucene.util.BytesRef;

public class FtsTextConverters extends StandardXmlConverters {
	public FtsTextConverters() {
		// Binary attribute values are read from the index as BytesRef and written as hex text.
		add(new Convert<BytesRef, String>(BytesRef.class, String.class,
				b -> HexData.toText(() -> new ByteArrayInputStream(b.bytes, b.offset, b.length)).toString()));
		// Wraps converters inherited from the superclass as well as those added above.
		for (Class<?> key : fromText.keySet()) {
			fromText.compute(key, (k, v) -> ConvertPassNullOrEmpty.wrap(v));
		}
		for (Map.Entry<Class<?>, Map<Class<?>, IDirectConvert>> kv : fromTo.entrySet()) {
			Class<?> from = kv.getKey();
			Map<Class<?>, IDirectConvert> toMap = kv.getValue();
			for (Class<?> to : toMap.keySet()) {
				toMap.compute(to, (k, v) -> {
					// The source class decides the wrapper, so a String-to-Integer converter gets
					// ConvertPassNullOrEmpty.
					if (CharSequence.class.isAssignableFrom(from))
						return ConvertPassNullOrEmpty.wrap(v);
					else
						return ConvertPassNull.wrap(v);
				});
			}
		}
	}
}
