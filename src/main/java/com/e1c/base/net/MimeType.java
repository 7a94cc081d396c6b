package com.e1c.base.net;

import com.e1c.meta.Immutable;
import com.e1c.meta.ReturnNull;

import java.util.Locale;

/**
 * A media type name such as "text/xml". The known types are shared constants, so they may be
 * compared with ==.
 */
@Immutable
public final class MimeType {

	public static final MimeType Text_Plain = new MimeType("text/plain");
	public static final MimeType Text_Xml = new MimeType("text/xml");
	public static final MimeType Text_Html = new MimeType("text/html");

	private static final MimeType[] known = { Text_Plain, Text_Xml, Text_Html };

	private final String name;

	private MimeType(String name) {
		this.name = name;
	}

	/**
	 * Gives the known constant for a name (case ignored), a new instance for an unknown one and
	 * null for a null or blank name.
	 */
	@ReturnNull
	public static MimeType fromName(String name) {
		if (name == null) {
			return null;
		}
		String n = name.trim().toLowerCase(Locale.ROOT);
		if (n.isEmpty()) {
			return null;
		}
		for (MimeType type : known) {
			if (type.name.equals(n)) {
				return type;
			}
		}
		return new MimeType(n);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MimeType && ((MimeType)obj).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
