package com.e1c.base.app;

import java.io.InputStream;

/**
 * A resource bundled with the application.
 */
public interface IResource {

	boolean exists();

	/**
	 * The caller closes the stream. Throws when the resource does not exist.
	 */
	InputStream openStream();
}
