package com.e1c.base.app;

/**
 * Finds resources bundled with the application.
 */
public interface IResourceReader {

	/**
	 * path is relative to the resource root, e.g. "app.config.xml". The result tells whether the
	 * resource exists.
	 */
	IResource getResource(String path);
}
