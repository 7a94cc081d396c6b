/*
 * Answers the ping verb with an empty 200 response that is completed immediately; any other verb
 * raises FtsFunctionNotFoundException.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.fts.api.exception.FtsFunctionNotFoundException;
import com.e1c.fts.server.FtsHttpDependencies;

public class FtsInfoHttpHandler extends FtsRootHttpHandler {

	public FtsInfoHttpHandler(FtsHttpDependencies deps) {
		super(deps);
	}
	
	@Override
	public void handle(IBaseHttpRequest request, IBaseHttpResponse response) {
		
		switch (request.verb()) {
			case "ping": {
				// Length 0 is set before complete() so the client receives a finished reply with
				// no body.
				response.setContentLength(0);
				response.setStatus(200);
				response.complete();
				return;
			}
			default:
				throw new FtsFunctionNotFoundException(request.verb());
		}
	}
	
}
