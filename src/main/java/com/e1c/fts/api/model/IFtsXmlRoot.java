package com.e1c.fts.api.model;

/**
 * Names shared by the XML forms.
 */
public interface IFtsXmlRoot {

	public static final String Encoding = "UTF-8";
}
