package com.e1c.core.net;

import com.e1c.base.net.MimeType;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;

import java.nio.charset.Charset;

@Stateless
public final class HttpTools {

	private HttpTools() {
	}

	/**
	 * The Content-Type header value, e.g. "text/xml; charset=UTF-8", without a charset when it is
	 * null.
	 */
	public static String toContentType(MimeType type, @Nullable Charset charset) {
		if (charset == null) {
			return type.toString();
		}
		return type + "; charset=" + charset.name();
	}

	/**
	 * The media type of a Content-Type header value without its parameters, e.g. "text/xml" for
	 * "text/xml; charset=utf-8"; null for null.
	 */
	@ReturnNull
	public static String getMimeTypeStr(@Nullable String contentType) {
		if (contentType == null) {
			return null;
		}
		int semicolon = contentType.indexOf(';');
		return (semicolon < 0 ? contentType : contentType.substring(0, semicolon)).trim();
	}
}
