/*
 * Base HTTP handler that checks a request's context path, passes the request to the next handler
 * in the chain and turns any failure into an error response and a log entry. handle runs
 * checkPermissions first. Errors from the sub-handler, including an exception stored on the
 * response, go through writeException, which completes the response in its finally block.
 */
package com.e1c.fts.server.handlers;

import com.e1c.base.collection.IReadList;
import com.e1c.base.log.ILightLog;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandler;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.log.LightLog;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.server.FtsHttpDependencies;
import com.e1c.meta.Nullable;

import java.util.Objects;
import java.util.logging.Logger;

public class FtsRootHttpHandler implements IHttpHandler {
	protected final FtsHttpDependencies deps;
	protected final Logger log;
	
	public FtsRootHttpHandler(FtsHttpDependencies deps) {
		this.deps = Objects.requireNonNull(deps);
		this.log = deps.ftsLogManager.get().getCommonLog();
	}

	@Override
	public void handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		try {
			checkPermissions(request);
		} catch (SecurityException ex) {
			writeException(request, response, ex);
			return;
		}
		HttpHandlerBox subHandler = request.getNextHandler();
		try {
			if (null != subHandler) {
				subHandler.handle(request, response);
			}
			// An exception recorded on the response by the sub-handler is rethrown so it takes the
			// same error path as a thrown one.
			if (null != response.getException()) {
				throw response.getException();
			}
			response.complete();
		} catch (Throwable ex) {
			writeException(request, response, ex);
		}
	}

	protected void writeException(IBaseHttpRequest request, IBaseHttpResponse response, Throwable ex) {
		try {
			response.setStatus(ex);
			// The error text is written only when no body bytes have gone out yet, so it is never
			// appended to a partly written response.
			if (0 == response.writtenBytes()) {
				if (ex instanceof SecurityException) {
					String msg = handleSecurityException((SecurityException)ex, request.getRemoteAddr());
					response.writeText(msg);
				} else {
					response.writeText(ErrorTools.makeDetailedText(ex));
				}
			}
			log.severe(Str.concat("Handle request failed.", " Remote address: ", request.getRemoteAddr(),
					", URI: ", request.getUri()));
			// Exceptions already marked as logged, such as those rethrown by writeResults in the
			// search handler, are not written to the source log again.
			if (!ErrorTools.isLoggedException(ex)) {
				getLogger(FtsParams.sourceId(request)).severe(() -> ErrorTools.makeDetailedText(ex));
			}
		} finally {
			response.complete();
		}
	}

	protected void checkPermissions(IBaseHttpRequest request) throws SecurityException {
		IBaseHttpServer server = request.getServer();
		// Without an application name no check is made; otherwise the request's base context path
		// must equal the server's.
		if (!server.hasAppName()) {
			return;
		}
		IReadList<String> serverBasePath = server.baseContextPath();
		IReadList<String> requestBasePath = request.baseContextPath();
		if (false == serverBasePath.equals(requestBasePath)) {
			throw new SecurityException();
		}
	}

	/**
	 * Because the method is synchronized, concurrent permission failures are answered one after
	 * another, each after a cancelable pause; the caller receives only the short error text.
	 */
	protected synchronized String handleSecurityException(SecurityException ex, String remoteAddr) {
		ThreadSleep.cancelable(1000);
		return ErrorTools.makeShortText(ex);
	}

	protected ILightLog getLogger(@Nullable String sourceId) {
		// A null or empty source id uses the common log, re-read from the log manager if the field
		// is null.
		if (Str.isEmpty(sourceId)) {
			Logger log = this.log;
			if (null == log) {
				log = deps.ftsLogManager.get().getCommonLog();
			}
			return new LightLog(log);
		}
		IFtsDatabase db = deps.databases.get().getDatabase(sourceId);
		return db.getLogger();
	}
}
