/*
 * Starts the server through FtsTestServer and checks over HTTP that ping and monitoring answer. It
 * also checks that a path outside the application's base path is refused while the base path still
 * works, and that the stop request ends the server thread with the Ok return code.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.e1c.fts.app.FtsApp;

import org.junit.Test;

/**
 * Start, ping, monitoring, the base path and stop over real HTTP.
 */
public class ServerJobsTest {

	@Test
	public void startsAndAnswersPingAndMonitoring() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			assertEquals(200, server.get("/info/ping").status);
			assertEquals(200, server.get("/admin/monitoring").status);
		}
	}

	@Test
	public void refusesRequestsOutsideTheAppName() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			// A full URL whose first segment is not the application's name must not be served.
			FtsTestServer.Answer answer = server.get("http://127.0.0.1:" + server.port + "/other/info/ping");
			assertNotEquals(200, answer.status);
			assertEquals(200, server.get("/info/ping").status);
		}
	}

	@Test
	public void stopEndsTheServerWithOk() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			assertEquals(200, server.get("/admin/server/stop").status);
			// Waits at most 15 seconds for the server thread to end before checking that it has.
			server.thread.join(15000);
			assertFalse(server.thread.isAlive());
			assertEquals(FtsApp.ReturnCodes.Ok, server.exitCode);
		}
	}
}
