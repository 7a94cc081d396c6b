package com.e1c.core.log;

import com.e1c.meta.Nullable;
import com.e1c.meta.Stateless;

import java.util.Locale;
import java.util.logging.Level;

/**
 * Log level names.
 */
@Stateless
public final class Levels {

	private Levels() {
	}

	/**
	 * Reads a level from its java.util.logging name or number in any letter case ("info",
	 * "WARNING", "800"), or from a common synonym: error is SEVERE, warn is WARNING, debug is FINE,
	 * trace is FINEST. Anything else gives defaultLevel.
	 */
	public static Level tryParse(@Nullable String text, Level defaultLevel) {
		if (text == null) {
			return defaultLevel;
		}
		String name = text.trim().toUpperCase(Locale.ROOT);
		switch (name) {
			case "ERROR":
				return Level.SEVERE;
			case "WARN":
				return Level.WARNING;
			case "DEBUG":
				return Level.FINE;
			case "TRACE":
				return Level.FINEST;
			default:
				break;
		}
		try {
			return Level.parse(name);
		} catch (IllegalArgumentException e) {
			return defaultLevel;
		}
	}
}
