package com.e1c.base.config;

import com.e1c.meta.ReturnNull;

/**
 * A config file made of nested sections.
 */
public interface IConfigFile {

	/**
	 * null when the config was not read from a file.
	 */
	@ReturnNull
	String getFilePath();

	/**
	 * path is a '/' separated path of section names from the top, e.g. "config/server".
	 */
	@ReturnNull
	IConfigSectionReader getSection(String path);

	/**
	 * The parameter of the section at sectionPath, see IConfigSectionReader.getParam.
	 */
	<T> T getParam(String sectionPath, String name, T defaultValue);
}
