package com.e1c.core.net;

import com.e1c.base.collection.IReadList;
import com.e1c.base.net.IUri;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Str;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A URI that is built up by its setters. Path items and query parameters are kept decoded;
 * toString encodes them in the builder's encoding (UTF-8 by default).
 */
public class UriBuilder implements IUri {

	protected String scheme = "http";
	protected String host = "";
	protected int port = -1;
	protected Charset encoding = StandardCharsets.UTF_8;
	protected LineList<String> pathItems = new LineList<>();
	protected boolean pathItemsEncoded = false;
	protected final Map<String, String> params = new LinkedHashMap<>();
	protected final UriQueryMap queryMap = new UriQueryMap(params);
	protected UriFuncMap funcMap;

	public UriBuilder setScheme(String scheme) {
		this.scheme = scheme;
		return this;
	}

	public UriBuilder setHost(String host) {
		this.host = host;
		return this;
	}

	public UriBuilder setPort(int port) {
		this.port = port;
		return this;
	}

	/**
	 * The charset of percent-encoded text, by name.
	 */
	public UriBuilder setEncoding(String encoding) {
		this.encoding = Charset.forName(encoding);
		return this;
	}

	/**
	 * Sets the path items from a decoded path: the parts between '/' separators, empty parts left
	 * out. "/sm-searcher/search/src(db1)" gives sm-searcher, search and src(db1).
	 */
	public UriBuilder setPath(String path) {
		pathItems = Str.split(path, '/');
		pathItemsEncoded = false;
		funcMap = null;
		return this;
	}

	/**
	 * Adds a decoded query parameter; a parameter of the same name is replaced.
	 */
	public UriBuilder addParam(String name, String value) {
		params.put(name, value);
		return this;
	}

	/**
	 * True when the path items are still percent-encoded.
	 */
	public boolean isPathItemsEncoded() {
		return pathItemsEncoded;
	}

	/**
	 * Percent-decodes the path items in the builder's encoding; a '%' that does not start an
	 * escape is kept as it is.
	 */
	public UriBuilder decodePathItems() {
		LineList<String> items = new LineList<>();
		for (String item : pathItems) {
			items.add(percentDecode(item, encoding));
		}
		pathItems = items;
		pathItemsEncoded = false;
		funcMap = null;
		return this;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getPath() {
		return String.join("/", pathItems);
	}

	@Override
	public IReadList<String> getPathItems() {
		return new PathItems(pathItems);
	}

	@Override
	@Deprecated
	public IUriFuncMap getFunctionMap() {
		UriFuncMap map = funcMap;
		if (map == null) {
			map = new UriFuncMap(pathItems);
			funcMap = map;
		}
		return map;
	}

	@Override
	@Deprecated
	public IUriQueryMap getQueryParamsMap() {
		return queryMap;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (!host.isEmpty()) {
			if (!scheme.isEmpty()) {
				sb.append(scheme).append(':');
			}
			sb.append("//").append(host);
			if (port >= 0) {
				sb.append(':').append(port);
			}
		}
		for (String item : pathItems) {
			sb.append('/').append(pathItemsEncoded ? item : percentEncode(item, encoding));
		}
		if (pathItems.isEmpty() && !params.isEmpty()) {
			sb.append('/');
		}
		char separator = '?';
		for (Map.Entry<String, String> kv : params.entrySet()) {
			sb.append(separator).append(URLEncoder.encode(kv.getKey(), encoding));
			if (kv.getValue() != null) {
				sb.append('=').append(URLEncoder.encode(kv.getValue(), encoding));
			}
			separator = '&';
		}
		return sb.toString();
	}

	/**
	 * Characters kept as they are in a path item: unreserved, sub-delims, ':' and '@'.
	 */
	protected static boolean isPathChar(int ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
				|| "-._~!$&'()*+,;=:@".indexOf(ch) >= 0;
	}

	protected static String percentEncode(String text, Charset charset) {
		StringBuilder sb = new StringBuilder(text.length());
		for (byte b : text.getBytes(charset)) {
			int ch = b & 0xFF;
			if (ch < 0x80 && isPathChar(ch)) {
				sb.append((char)ch);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(ch >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(ch & 0xF, 16)));
			}
		}
		return sb.toString();
	}

	protected static String percentDecode(String text, Charset charset) {
		if (text.indexOf('%') < 0) {
			return text;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			if (ch == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0
					&& Character.digit(text.charAt(i + 2), 16) >= 0) {
				bytes.write(Character.digit(text.charAt(i + 1), 16) * 16 + Character.digit(text.charAt(i + 2), 16));
				i += 3;
				continue;
			}
			if (bytes.size() > 0) {
				sb.append(new String(bytes.toByteArray(), charset));
				bytes.reset();
			}
			sb.append(ch);
			i++;
		}
		if (bytes.size() > 0) {
			sb.append(new String(bytes.toByteArray(), charset));
		}
		return sb.toString();
	}
}
