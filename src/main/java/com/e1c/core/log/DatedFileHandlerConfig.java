package com.e1c.core.log;

import java.util.logging.Level;

/**
 * Settings of DatedFileHandler, filled in a chain:
 * DatedFileHandlerConfig.of().logFolder(folder).datePattern("yyyyMMdd").level(Level.INFO).
 */
public class DatedFileHandlerConfig {

	protected String logFolder;
	/**
	 * The date part of the file names, a java.time pattern; the files change when it does.
	 */
	protected String datePattern = "yyyyMMdd";
	protected Level level = Level.ALL;

	public static DatedFileHandlerConfig of() {
		return new DatedFileHandlerConfig();
	}

	public DatedFileHandlerConfig logFolder(String logFolder) {
		this.logFolder = logFolder;
		return this;
	}

	public DatedFileHandlerConfig datePattern(String datePattern) {
		this.datePattern = datePattern;
		return this;
	}

	public DatedFileHandlerConfig level(Level level) {
		this.level = level;
		return this;
	}
}
