package com.e1c.base.locale;

import com.e1c.meta.Immutable;

import java.util.Locale;

/**
 * A language code such as "ru" or "en", kept in lower case. The empty code means no language.
 */
@Immutable
public final class LangCode {

	public static final LangCode Empty = new LangCode("");

	public final String code;

	protected LangCode(String code) {
		this.code = code;
	}

	/**
	 * The code is trimmed and put in lower case; null or blank gives {@link #Empty}.
	 */
	public static LangCode of(String code) {
		if (code == null) {
			return Empty;
		}
		String c = code.trim().toLowerCase(Locale.ROOT);
		return c.isEmpty() ? Empty : new LangCode(c);
	}

	public boolean isEmpty() {
		return code.isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LangCode && ((LangCode) obj).code.equals(code);
	}

	@Override
	public int hashCode() {
		return code.hashCode();
	}

	@Override
	public String toString() {
		return code;
	}
}
