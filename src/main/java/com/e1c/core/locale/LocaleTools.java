package com.e1c.core.locale;

import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Finds locales by their codes and keeps a locale per thread.
 */
@Threadsafe
public class LocaleTools {

	protected static final Set<String> isoLanguages = new HashSet<>(Arrays.asList(Locale.getISOLanguages()));

	protected static final ThreadLocal<Locale> threadLocale = new ThreadLocal<>();

	protected LocaleTools() {
	}

	/**
	 * Reads a code like "ru", "ru_RU" or "ru-RU", ignoring case. The empty code gives
	 * {@link Locale#ROOT} (no language); null, or a code whose language is not an ISO 639 code,
	 * gives null.
	 */
	@ReturnNull
	public static Locale findLocale(String code) {
		if (code == null) {
			return null;
		}
		String tag = code.trim().replace('_', '-');
		if (tag.isEmpty()) {
			return Locale.ROOT;
		}
		Locale locale = Locale.forLanguageTag(tag);
		String language = locale.getLanguage();
		if (language.isEmpty() || !isoLanguages.contains(language)) {
			return null;
		}
		return locale;
	}

	/**
	 * Sets the locale of the current thread; null removes it.
	 */
	public static void setThreadLocale(Locale locale) {
		if (locale == null) {
			threadLocale.remove();
		} else {
			threadLocale.set(locale);
		}
	}

	public static void removeThreadLocale() {
		threadLocale.remove();
	}
}
