package com.e1c.core.app;

import com.e1c.base.app.IAppSettings;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

/**
 * Holds the settings of the running application.
 */
@Threadsafe
public final class App {

	private static volatile IAppSettings settings;

	private App() {
	}

	/**
	 * The application settings. When none were set, default settings are set on first use.
	 */
	public static IAppSettings settings() {
		IAppSettings s = settings;
		if (s == null) {
			synchronized (App.class) {
				s = settings;
				if (s == null) {
					s = new DefaultAppSettings();
					settings = s;
				}
			}
		}
		return s;
	}

	/**
	 * Replaces the application settings.
	 */
	public static void settings(IAppSettings appSettings) {
		synchronized (App.class) {
			settings = appSettings;
		}
	}

	public static boolean hasSettings() {
		return settings != null;
	}

	/**
	 * True when the given settings are there, i.e. not null.
	 */
	public static boolean isSet(@Nullable IAppSettings appSettings) {
		return appSettings != null;
	}
}
