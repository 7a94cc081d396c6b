package com.e1c.xml.config;

import com.e1c.base.config.IConfigFile;
import com.e1c.base.config.IConfigSectionReader;
import com.e1c.meta.Immutable;
import com.e1c.meta.Nullable;

import java.util.Objects;

/**
 * A config read from an XML file. Section paths start at the root element, e.g. "config/server"
 * for &lt;config&gt;&lt;server .../&gt;&lt;/config&gt;.
 */
@Immutable
public class XmlConfigFile implements IConfigFile {

	protected final String filePath;
	protected final IConfigSectionReader document;

	/**
	 * @param document the section whose child is the root element
	 */
	public XmlConfigFile(@Nullable String filePath, IConfigSectionReader document) {
		this.filePath = filePath;
		this.document = Objects.requireNonNull(document);
	}

	@Override
	public String getFilePath() {
		return filePath;
	}

	@Override
	public IConfigSectionReader getSection(String path) {
		return document.getSection(path);
	}

	@Override
	public <T> T getParam(String sectionPath, String name, T defaultValue) {
		return document.getParam(sectionPath, name, defaultValue);
	}
}
