/*
 * Runs the real server through FtsTestServer to check a fragments request that takes document
 * numbers from the URL and the query from the body, and a start on a port whose last connection is
 * still closing.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Request variations of the HTTP handlers and the start they rest on.
 */
public class HandlerRulesTest {

	@Test
	public void fragmentsTakeUrlDocsWithTheQueryInTheBody() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			assertEquals(201, server.get("/admin/register/src(db1)").status);
			assertEquals(200, server.post("/index/put/src(db1)", "<docset index=\"docs\"><schema>"
				+ "<attr id=\"ref\" type=\"Int64\" key=\"true\" stored=\"true\"/></schema>"
				+ "<doc><attr id=\"ref\">1</attr><content>brown fox</content></doc>"
				+ "<doc><attr id=\"ref\">2</attr><content>grey fox</content></doc></docset>").status);

			// docs(0,1) names reader 0 and document 1, the second document, grey fox, so one
			// fragment comes back with its highlight tags escaped.
			FtsTestServer.Answer answer = server.post("/search/fragments/src(db1)/docs(0,1)",
				"<fragments><query>fox</query></fragments>");
			assertEquals(answer.toString(), 200, answer.status);
			assertTrue(answer.body, answer.body.contains("total=\"1\""));
			assertTrue(answer.body, answer.body.contains("grey &lt;b&gt;fox&lt;/b&gt;"));
			// frags(long) asks for the long fragment instead of the default.
			answer = server.post("/search/fragments/src(db1)/docs(0,1)/frags(long)", "<fragments><query>fox</query></fragments>");
			assertTrue(answer.body, answer.body.contains("<longFragment>grey &lt;b&gt;fox"));
		}
	}

	@Test
	public void serverStartsOnAPortWhoseClosedConnectionsStillWait() throws Exception {
		int port;
		// The server side closes first, so its end of the connection waits on the port.
		try (ServerSocket listener = new ServerSocket(0)) {
			port = listener.getLocalPort();
			try (Socket client = new Socket("127.0.0.1", port)) {
				listener.accept().close();
				// The read returns at end of stream once the server side has closed first.
				client.getInputStream().read();
			}
		}
		try (FtsTestServer server = new FtsTestServer(Files.createTempDirectory("fts-test").toFile(), port)) {
			// An exit code still at -1 means app.start has not returned, so the server is up.
			assertEquals(-1, server.exitCode);
			assertEquals(200, server.get("/info/ping").status);
		}
	}
}
