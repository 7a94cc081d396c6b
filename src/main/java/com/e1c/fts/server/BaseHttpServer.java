/*
 * Runs an embedded Jetty server on the host and port of a configured base address and forwards
 * each request to a handler provider. start waits out any transition, then configures a connector,
 * thread pool and handler before starting Jetty. stop stops Jetty and joins its threads. For each
 * request, the nested handler builds a decoded URI and wraps the servlet request and response,
 * then looks up a handler for the empty local path after the base context. The app name is the
 * first base path item when the config says it has one.
 */
package com.e1c.fts.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.net.IUri;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.ServiceState;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.net.UriBuilder;
import com.e1c.meta.Idempotent;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.val;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.HttpConnection;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.AbstractHandler;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.log.Log;
import org.mortbay.thread.QueuedThreadPool;

public class BaseHttpServer implements IBaseHttpServer {

	protected final BaseHttpServerConfig config;
	protected final Server jettyServer = new Server();
	protected final String appName;
	protected final IHttpHandlerProvider handlerProvider;

	public BaseHttpServer(IHttpHandlerProvider handlerProvider, BaseHttpServerConfig config) {
		this.handlerProvider = Objects.requireNonNull(handlerProvider);
		// The config is cloned, so later changes to the caller's object do not affect this server.
		// The app name is still read from the passed-in config.
		this.config = config.clone();
		if (config.hasAppName && config.baseAddress.getPathItems().knownSize() > 0) {
			appName = config.baseAddress.getPathItems().first();
		} else {
			appName = "";
		}
	}

	@Idempotent
	public void start() {
		try {
			while (jettyServer.isStarting()) {
				ThreadSleep.silent(5);
			}
			if (jettyServer.isStarted()) {
				return;
			}
			while (jettyServer.isStopping()) {
				ThreadSleep.silent(5);
			}
			initServer();
			jettyServer.start();
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	public IUri getAddress() {
		return config.baseAddress;
	}

	@Override
	public boolean hasAppName() {
		return !appName.isEmpty();
	}

	@Override
	public String getAppName() {
		return appName;
	}

	@Override
	public IReadList<String> baseContextPath() {
		return config.baseAddress.getPathItems();
	}

	@Override
	public void stop() {
		try {
			jettyServer.stop();
			join();
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	/**
	 * Busy-loops without sleeping until Jetty reports one of the listed states. The order of the
	 * checks decides which state wins if several flags are true.
	 */
	public ServiceState state() {
		while (true) {
			if (jettyServer.isStarted()) {
				return ServiceState.Started;
			}
			if (jettyServer.isStopped()) {
				return ServiceState.Stopped;
			}
			if (jettyServer.isStopping()) {
				return ServiceState.Stopping;
			}
			if (jettyServer.isStarting()) {
				return ServiceState.Starting;
			}
			if (jettyServer.isFailed()) {
				return ServiceState.Failed;
			}
		}
	}

	/**
	 * Skips join while no thread pool is set.
	 */
	public void join() throws InterruptedException {
		if (jettyServer.getThreadPool() != null) {
			jettyServer.join();
		}
	}

	@Override
	public IHttpHandlerProvider getHandlerProvider() {
		return handlerProvider;
	}

	protected void initServer() throws Exception {
		// Logging is turned off before any other Jetty setup in this method runs.
		if (false == config.logging) {
			disableLogging();
		}
		// config
		Connector connector = new SelectChannelConnector();
		connector.setMaxIdleTime(360600000);
		((SelectChannelConnector)connector).setReuseAddress(true);
		connector.setPort(config.baseAddress.getPort());
		connector.setHost(config.baseAddress.getHost());
		connector.setRequestBufferSize(config.requestBufferSize);
		connector.setHeaderBufferSize(config.headerBufferSize);
		// Pool size, buffer sizes, host and port all come from the cloned config, and each start
		// replaces the connectors and handler.
		jettyServer.setThreadPool(new QueuedThreadPool(config.maxPoolThreads));
		jettyServer.setConnectors(new Connector[] { connector });
		jettyServer.setHandler(createHandler());
	}

	protected void disableLogging() {
		System.setProperty("org.mortbay.log.class", NoLogging.class.getName());
		Log.setLog(new NoLogging());
	}

	protected Handler createHandler() {
		return new BaseHttpHandler(handlerProvider, this);
	}

	public static class BaseHttpHandler extends AbstractHandler {

		protected IBaseHttpServer server;
		protected final IHttpHandlerProvider handlerProvider;

		public BaseHttpHandler(
			IHttpHandlerProvider handlerProvider,
			IBaseHttpServer server
		) {
			this.handlerProvider = Objects.requireNonNull(handlerProvider);
			this.server = Objects.requireNonNull(server);
		}

		public UriBuilder buildUri(HttpServletRequest request) {
			val uriBuilder = ServletTools.buildUri(request);
			if (uriBuilder.isPathItemsEncoded()) {
				uriBuilder.decodePathItems();
			}
			return uriBuilder;
		}

		protected BaseHttpRequest createHttpRequest(UriBuilder uri, HttpServletRequest request) {
			return new BaseHttpRequest(uri, request, server);
		}

		protected BaseHttpResponse createHttpResponse(BaseHttpRequest request, HttpServletResponse response) {
			return new BaseHttpResponse(response);
		}

		/**
		 * Requests with a committed response or already marked handled are skipped, as are favicon
		 * requests. The query encoding defaults to UTF-8 when unset. Non-IO, non-servlet failures
		 * are wrapped in ServletException.
		 */
		public void handle(String target, HttpServletRequest request, HttpServletResponse response, int dispatch)
		throws IOException, javax.servlet.ServletException {

			// The servlet request may not be Jetty's own Request, so in that case the request of
			// the current connection is used.
			Request baseRequest = request instanceof Request ? (Request)request : HttpConnection.getCurrentConnection().getRequest();

			if (response.isCommitted() || baseRequest.isHandled()) {
				return;
			}

			String path = request.getPathInfo();
			if (path.startsWith("/favicon.ico")) {
				return;
			}
			{
				val qe = baseRequest.getQueryEncoding();
				if (qe == null || qe.isEmpty()) {
					baseRequest.setQueryEncoding("UTF-8");
				}
			}
			val uriBuilder = buildUri(request);
			val req = createHttpRequest(uriBuilder, request);
			val res = createHttpResponse(req, response);
			try {
				// The local count is still 0, so this looks up the empty path after the base
				// context. If no handler is found, the status is 404 with no body.
				val handlerBox = handlerProvider.getHandler(req.localContextPath());
				if (handlerBox == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				} else {
					handlerBox.handle(req, res);
				}
			} catch (IOException | ServletException e) {
				throw e;
			} catch (Exception ex) {
				throw new ServletException(ex);
			}
		}
	}

	/**
	 * A Jetty logger that discards every message and returns itself for any named logger.
	 */
	public static class NoLogging implements org.mortbay.log.Logger {
		public NoLogging() {
		}
		public boolean isDebugEnabled() {
			return false;
		}
		public void setDebugEnabled(boolean enabled) {
		}
		public void info(String msg, Object arg0, Object arg1) {
		}
		public void debug(String msg, Throwable throwable) {
		}
		public void debug(String msg, Object arg0, Object arg1) {
		}
		public void warn(String msg, Object arg0, Object arg1) {
		}
		public void warn(String msg, Throwable throwable) {
		}
		public org.mortbay.log.Logger getLogger(String name) {
			return this;
		}
	}
}
