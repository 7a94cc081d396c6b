package com.e1c.xml;

import com.e1c.base.exception.IoException;
import com.e1c.meta.Stateless;

import java.io.IOException;
import java.io.OutputStream;

import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlSerializer;

@Stateless
public final class XmlTools {

	public static final String FeatureIndentOutput = "http://xmlpull.org/v1/doc/features.html#indent-output";

	private XmlTools() {
	}

	/**
	 * A serializer writing to the stream in the encoding; with autoIndent, nested tags go on new
	 * indented lines.
	 */
	public static XmlSerializer createSerializer(OutputStream stream, boolean autoIndent, String encoding) {
		XmlSerializer ser = new KXmlSerializer();
		try {
			ser.setOutput(stream, encoding);
		} catch (IOException e) {
			throw new IoException(e);
		}
		if (autoIndent) {
			ser.setFeature(FeatureIndentOutput, true);
		}
		return ser;
	}
}
