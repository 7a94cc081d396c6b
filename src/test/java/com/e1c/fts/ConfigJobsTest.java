/*
 * Runs a full test server from a generated config file to check that optional sections change
 * indexing, search, fragments and logging, and that start fails when a required section is missing
 * or the port is taken. Each test writes its config under a new temp directory.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e1c.fts.api.exception.FtsConfigSectionNotFoundException;
import com.e1c.fts.app.FtsApp;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A config file setting the optional sections, and the rules of start.
 */
public class ConfigJobsTest {

	/**
	 * ROOT is a placeholder that the test replaces with an absolute data path before writing the
	 * file.
	 */
	static final String Config = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n"
		+ "  <server app=\"sm-searcher\"/>\n"
		+ "  <indexing><copyTitleToContent enable=\"true\"/><language onlyFromConfig=\"true\"/></indexing>\n"
		+ "  <database/>\n"
		+ "  <location>\n"
		+ "    <roots><root>ROOT</root></roots>\n"
		+ "    <dbPathPattern><folder id=\"1\" name=\"stores\"/><folder id=\"2\" dbName=\"?*\"/>"
		+ "<folder id=\"3\" name=\"data\"/></dbPathPattern>\n"
		+ "  </location>\n"
		+ "  <search>\n"
		+ "    <searchQuery>\n"
		+ "      <aliases><field id=\"title\" aliases=\"t, head\"/></aliases>\n"
		+ "      <fields default=\"content\"><field id=\"title\"/></fields>\n"
		+ "      <limits minAlphaPrefixLen=\"2\"/>\n"
		+ "      <operators><fuzzy fixedPrefix=\"1\" default=\"2\"/><near default=\"3\"/></operators>\n"
		+ "    </searchQuery>\n"
		+ "    <results><fragment>\n"
		+ "      <short fragmentSize=\"40\" maxNumFragments=\"2\" delimiter=\" | \">"
		+ "<highlighting preTag=\"[[\" postTag=\"]]\"/></short>\n"
		+ "      <long><highlighting preTag=\"{{\" postTag=\"}}\"/></long>\n"
		+ "    </fragment></results>\n"
		+ "  </search>\n"
		+ "  <logging level=\"WARNING\"><logsInFiles enable=\"true\"/></logging>\n"
		+ "</config>\n";

	/**
	 * Document 1 has a title and content, document 2 has content only, and document 3 has a title
	 * only.
	 */
	static final String Docset = "<docset id=\"b1\" index=\"docs\"><schema>"
		+ "<attr id=\"ref\" type=\"Int64\" key=\"true\" stored=\"true\"/></schema>"
		+ "<doc><attr id=\"ref\">1</attr><title>Quick report</title><content>The quick brown fox jumps over"
		+ " the lazy dog. Nothing else happens here for a long while, the dog sleeps and the fox runs"
		+ " away.</content></doc>"
		+ "<doc><attr id=\"ref\">2</attr><content>A slow turtle walks near the river.</content></doc>"
		+ "<doc><attr id=\"ref\">3</attr><title>Lonely heading</title></doc>"
		+ "</docset>";

	@Test
	public void optionalSectionsTakeEffect() throws Exception {
		File root = Files.createTempDirectory("fts-cfg").toFile();
		String cfg = write(root, Config.replace("ROOT", new File(root, "data").getAbsolutePath()));
		try (FtsTestServer server = new FtsTestServer(root, FtsTestServer.freePort(), cfg)) {
			// Registering a new database answers 201. The info file lands under stores/db1/data,
			// following the three folders of dbPathPattern.
			assertEquals(201, server.get("/admin/register/src(db1)/loc(ru)").status);
			assertTrue(new File(root, "data/stores/db1/data/db-info.xml").isFile());
			assertEquals(200, server.post("/index/put/src(db1)", Docset).status);

			// aliases, text fields, title copied to content (also with no title or no content)
			assertEquals(1, total(server, "head:lonely"));
			// "t" and "head" are both aliases of title.
			assertEquals(1, total(server, "t:report"));
			assertEquals(0, total(server, "fox"));
			assertEquals(1, total(server, "content:turtle"));
			// prefix length, near distance, fuzzy edits and fixed prefix
			assertEquals(1, total(server, "content:fo*"));
			// With no number after "~" the near default of 3 applies. "quick fox" has one word
			// between them, while "quick" and "dog" are much further apart.
			assertEquals(1, total(server, "content:\"quick fox\"~"));
			assertEquals(0, total(server, "content:\"quick dog\"~"));
			// "foxxx" is two edits from "fox", inside the fuzzy default of 2. "gox" changes the
			// first letter, which fixedPrefix="1" keeps fixed.
			assertEquals(1, total(server, "content:foxxx~"));
			assertEquals(0, total(server, "content:gox~"));

			String found = search(server, "/frags(short,long)", "content:fox");
			// Short fragments use the [[ ]] tags and the " | " delimiter; long fragments use {{
			// }}.
			assertTrue(found, found.contains("brown [[fox]] jumps | "));
			assertTrue(found, found.contains("the {{fox}} runs"));

			// level and files of the logs, language only from the config
			String log = new String(Files.readAllBytes(new File(root, "logs").listFiles()[0].toPath()),
				StandardCharsets.UTF_8);
			// The loc(ru) from registration is ignored because the language comes only from the
			// config. The WARNING level keeps INFO lines out of the log file.
			assertTrue(log, log.contains("locale(ru) has been ignored"));
			assertFalse(log, log.contains(" INFO "));
		}
	}

	@Test
	public void missingRequiredSectionOrBusyPortFailsStart() throws Exception {
		File root = Files.createTempDirectory("fts-cfg").toFile();
		// Removing the required database section must make the server constructor throw, naming
		// the section path.
		String cfg = write(root, Config.replace("<database/>", ""));
		try (FtsTestServer server = new FtsTestServer(root, FtsTestServer.freePort(), cfg)) {
			fail("started without config/database");
		} catch (FtsConfigSectionNotFoundException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("config/database"));
		}

		try (FtsTestServer first = new FtsTestServer();
			FtsTestServer second = new FtsTestServer(Files.createTempDirectory("fts-cfg").toFile(), first.port)) {
			// Waits at most ten seconds for the second server to exit with its return code.
			second.thread.join(10000);
			assertEquals(FtsApp.ReturnCodes.PortNotAvailable, second.exitCode);
			// The failed start leaves the first server still answering.
			assertEquals(200, first.get("/info/ping").status);
		}
	}

	static String write(File root, String text) throws Exception {
		File file = new File(root, "test.config.xml");
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getAbsolutePath();
	}

	static String search(FtsTestServer server, String funcs, String q) throws Exception {
		// The query is URL-encoded so quotes, colons and tildes reach the server intact.
		FtsTestServer.Answer answer = server.get("/search/src(db1)" + funcs + "?q="
			+ URLEncoder.encode(q, StandardCharsets.UTF_8));
		assertEquals(answer.toString(), 200, answer.status);
		return answer.body;
	}

	static int total(FtsTestServer server, String q) throws Exception {
		String body = search(server, "", q);
		// (?s) lets .* cross line breaks, leaving only the total attribute of the results element.
		// Without that element the body is returned unchanged and parseInt throws.
		return Integer.parseInt(body.replaceAll("(?s).*<results total=\"(\\d+)\".*", "$1"));
	}
}
