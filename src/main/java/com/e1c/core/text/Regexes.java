package com.e1c.core.text;

import com.e1c.meta.Stateless;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.regex.Pattern;

@Stateless
public class Regexes {

	protected Regexes() {
	}

	/**
	 * The compiled pattern of the regex, taken from the cache when it is still there, otherwise
	 * compiled and put into the cache. The cache should be thread-safe when shared.
	 * 
	 * @throws java.util.regex.PatternSyntaxException for an invalid regex
	 */
	public static Pattern getPattern(Map<String, WeakReference<Pattern>> cache, String regex) {
		WeakReference<Pattern> ref = cache.get(regex);
		Pattern p = ref == null ? null : ref.get();
		if (p == null) {
			p = Pattern.compile(regex);
			cache.put(regex, new WeakReference<>(p));
		}
		return p;
	}
}
