/*
 * Chained setters each set one field and return this; DefaultAppSettings fills the fields left
 * null or empty.
 */
package com.e1c.core.app;

import com.e1c.meta.Dto;

/**
 * Application settings given by the user; DefaultAppSettings fills what is left null.
 */
@Dto
public class UserAppSettings {

	/**
	 * Null makes DefaultAppSettings name the application "app", use the working folder and read
	 * resources through its own class loader.
	 */
	public Class<?> mainClass;
	public String appName;
	public String configFile;
	public String logsFolder;

	public static UserAppSettings of() {
		return new UserAppSettings();
	}

	public UserAppSettings mainClass(Class<?> mainClass) {
		this.mainClass = mainClass;
		return this;
	}

	public UserAppSettings appName(String appName) {
		this.appName = appName;
		return this;
	}

	public UserAppSettings configFile(String configFile) {
		this.configFile = configFile;
		return this;
	}

	public UserAppSettings logsFolder(String logsFolder) {
		this.logsFolder = logsFolder;
		return this;
	}
}
