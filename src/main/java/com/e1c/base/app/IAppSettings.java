package com.e1c.base.app;

import com.e1c.meta.ReturnNull;

/**
 * Names and folders of the running application.
 */
public interface IAppSettings {

	String getAppName();

	/**
	 * Identifies the running instance of the application.
	 */
	String getAppId();

	/**
	 * The folder holding the application's code.
	 */
	String getAppFolder();

	String getWorkingFolder();

	String getConfigFilePath();

	/**
	 * null when the application writes no log files.
	 */
	@ReturnNull
	String getLogsFolder();

	IResourceReader getResourceReader();
}
