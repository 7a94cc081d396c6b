package com.e1c.base.server;

/**
 * Answers the requests routed to it.
 */
public interface IHttpHandler {

	void handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception;
}
