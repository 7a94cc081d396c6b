/*
 * Decodes a BytesRef as UTF-8, giving null for null.
 */
package com.e1c.lucene.document;

import com.e1c.meta.PassNull;
import com.e1c.meta.Stateless;

import org.apache.lucene.util.BytesRef;

@Stateless
public class BytesRefTools {

	@PassNull
	public static String utf8ToString(BytesRef bytes) {
		return bytes == null ? null : bytes.utf8ToString();
	}
}
