/*
 * Turns a URI into its string form with URI.toString; a null URI gives null instead of throwing.
 */
package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;

import java.net.URI;

public class ConvertUriToString implements IDirectConvert<URI, String> {

	@Override
	public Class<?> getOriginType() {
		return URI.class;
	}

	@Override
	public Class<?> getTargetType() {
		return String.class;
	}

	@Override
	public String convert(URI value) {
		return value == null ? null : value.toString();
	}
}
