/*
 * Starts a real HTTP server on a free local port, sends one request through a two-level handler
 * chain, and checks how the request URI splits into app name, verb, path functions and query
 * parameters.
 */
package com.e1c.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.e1c.base.net.IUri;
import com.e1c.base.net.IUriFuncMap;
import com.e1c.base.net.IUriQueryMap;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IHttpHandler;
import com.e1c.fts.server.BaseHttpServer;
import com.e1c.fts.server.BaseHttpServerConfig;
import com.e1c.fts.server.HttpHandlerProvider;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class RequestUriTest {

	/**
	 * A request sent over HTTP reaches the handler of its route with the app name, the verb, the
	 * path functions with typed arguments and the decoded query parameters.
	 */
	@SuppressWarnings("deprecation")
	@Test
	public void requestUriSplitsIntoAppVerbFuncsAndQuery() throws Exception {
		int port;
		// Binding to port 0 gets a free port; the socket is closed so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		BaseHttpServerConfig config = new BaseHttpServerConfig();
		config.baseAddress = new UriBuilder().setHost("127.0.0.1").setPort(port).setPath("sm-searcher");
		config.logging = false;

		AtomicReference<IBaseHttpRequest> seen = new AtomicReference<>();
		AtomicReference<String> verb = new AtomicReference<>();
		// The catch-all route passes each request to the next handler and completes the response
		// afterwards.
		IHttpHandler root = (req, res) -> {
			req.getNextHandler().handle(req, res);
			res.complete();
		};
		IHttpHandler search = (req, res) -> {
			seen.set(req);
			verb.set(req.verb());
			res.setStatus(200);
			res.writeText("ok");
		};
		HttpHandlerProvider provider = new HttpHandlerProvider();
		provider.register("/*", new HttpHandlerBox(() -> root, null));
		provider.register("/search/*", new HttpHandlerBox(() -> search, null));

		BaseHttpServer server = new BaseHttpServer(provider, config);
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + port
					+ "/sm-searcher/search/fragments/src(db1)/take(10)/docs(1,5)?q=%D1%81%D0%BB%D0%BE%D0%B2%D0%BE+x&s=a%2Bb");
			HttpURLConnection con = (HttpURLConnection)url.openConnection();
			assertEquals(200, con.getResponseCode());
			con.disconnect();
		} finally {
			server.stop();
		}

		IBaseHttpRequest req = seen.get();
		assertNotNull(req);
		assertEquals("sm-searcher", req.getServer().getAppName());
		// The verb is the path segment right after the matched route.
		assertEquals("fragments", verb.get());

		IUri uri = req.getUri();
		assertEquals(Arrays.asList("sm-searcher", "search", "fragments", "src(db1)", "take(10)", "docs(1,5)"),
				Arrays.asList(uri.getPath().split("/")));
		IUriFuncMap funcs = uri.getFunctionMap();
		// With several names the first present function is used; "db" is absent, so "src" answers.
		assertEquals("db1", funcs.getArg(new String[] { "db", "src" }, 0, ""));
		assertEquals(Integer.valueOf(10), funcs.getArg("take", 0, -1));
		// The same argument reads as Integer or Long, following the type of the default.
		assertEquals(Long.valueOf(10), funcs.getArg("take", 0, -1L));
		// Both a missing function ("skip") and a missing argument return the default.
		assertEquals(Integer.valueOf(-1), funcs.getArg("skip", 0, -1));
		assertEquals(Boolean.TRUE, funcs.getArg("strict", 0, true));
		assertEquals("5", funcs.getArgs("docs").get(1));
		// The verb segment is listed as a function too, though it has no parentheses.
		assertNotNull(funcs.getFunc("fragments"));
		assertNull(funcs.getFunc("file"));

		IUriQueryMap params = uri.getQueryParamsMap();
		assertEquals("\u0441\u043b\u043e\u0432\u043e x", params.get("q"));
		// "+" decodes to a space in q, while "%2B" gives a literal "+".
		assertEquals("a+b", params.get("s"));
		assertNull(params.get("where"));
		// A missing parameter gives null unless a default is passed.
		assertEquals("", params.get("scope", ""));
	}
}
