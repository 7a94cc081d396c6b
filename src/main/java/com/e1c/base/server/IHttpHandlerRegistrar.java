package com.e1c.base.server;

/**
 * Registers handlers for routes. A route is a '/' separated path; a last item "*" makes it match
 * every path that starts with the items before it, e.g. "/search/*".
 */
public interface IHttpHandlerRegistrar {

	void register(String contextPath, HttpHandlerBox handler);
}
