/*
 * Checks removal, reindexing, merging and clearing over real HTTP. Small helpers register sources,
 * put docsets of fox documents into named indices, read the total of a search answer and count
 * files under a database's indices folder. Each test then compares search totals with the folders
 * left on disk.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Remove, reindex, merge and clear over real HTTP.
 */
public class MaintenanceJobsTest {

	/**
	 * Captures the number in the first total attribute of a search answer.
	 */
	private static final Pattern TOTAL = Pattern.compile("total=\"(\\d+)\"");

	/**
	 * Each document reads fox numberN, so fox matches every document and numberN only its own.
	 */
	private static String docset(String index, int... refs) {
		StringBuilder sb = new StringBuilder("<docset index=\"" + index + "\"><schema>"
			+ "<attr id=\"ref\" type=\"Int64\" key=\"true\" stored=\"true\"/></schema>");
		for (int ref : refs) {
			sb.append("<doc><attr id=\"ref\">").append(ref).append("</attr><content>fox number")
				.append(ref).append("</content></doc>");
		}
		return sb.append("</docset>").toString();
	}

	private static void put(FtsTestServer server, String db, String index, int... refs) throws Exception {
		assertEquals(200, server.post("/index/put/src(" + db + ")", docset(index, refs)).status);
	}

	private static FtsTestServer serverWith(String... dbs) throws Exception {
		FtsTestServer server = new FtsTestServer();
		for (String db : dbs) {
			assertEquals(201, server.get("/admin/register/src(" + db + ")").status);
		}
		return server;
	}

	/**
	 * Fails unless the search answers 200 and carries a total attribute.
	 */
	private static int total(FtsTestServer server, String db, String query) throws Exception {
		FtsTestServer.Answer answer = server.get("/search/src(" + db + ")?q=" + query);
		assertEquals(answer.toString(), 200, answer.status);
		Matcher m = TOTAL.matcher(answer.body);
		assertTrue(answer.body, m.find());
		return Integer.parseInt(m.group(1));
	}

	private static File indices(FtsTestServer server, String db) {
		return new File(server.root, "db/" + db + "/indices");
	}

	/**
	 * folder.list() gives null for a missing folder; an empty array lets callers count zero.
	 */
	private static String[] list(File folder) {
		String[] names = folder.list();
		return names == null ? new String[0] : names;
	}

	/**
	 * Adds up the files ending .si across the subfolders whose names start with index_.
	 */
	private static int segments(FtsTestServer server, String db, String index) {
		int n = 0;
		for (File gen : new File(indices(server, db), index).listFiles((f) -> f.getName().startsWith("index_"))) {
			n += gen.list((d, name) -> name.endsWith(".si")).length;
		}
		return n;
	}

	@Test
	public void removeTakesMatchingDocumentsOrWholeIndices() throws Exception {
		try (FtsTestServer server = serverWith("db1")) {
			put(server, "db1", "a", 1, 2, 3);
			put(server, "db1", "b", 4);
			// Removing ref 1 from a leaves 2 documents there and 1 in b, and the folder of a
			// stays.
			assertEquals(200, server.get("/index/remove/src(db1)/idx(a)?where=ref:1").status);
			assertEquals(3, total(server, "db1", "fox"));
			assertTrue(new File(indices(server, "db1"), "a").isDirectory());

			// Naming both indices drops them whole, folders included.
			assertEquals(200, server.get("/index/remove/src(db1)/idx(a,b)").status);
			assertEquals(0, total(server, "db1", "fox"));
			assertEquals(0, list(indices(server, "db1")).length);
		}
	}

	@Test
	public void removeBodyTakesQueriesAndIndices() throws Exception {
		try (FtsTestServer server = serverWith("db1")) {
			put(server, "db1", "a", 1, 2);
			put(server, "db1", "b", 3);
			put(server, "db1", "c", 4);
			// Index b goes whole, number2 leaves a, and * empties c, so only ref 1 remains.
			assertEquals(200, server.post("/index/remove/src(db1)", "<remove><index name=\"b\"/>"
				+ "<query index=\"a\">number2</query><query index=\"c\">*</query></remove>").status);
			assertEquals(1, total(server, "db1", "fox"));
			assertEquals(1, total(server, "db1", "number1"));
			assertFalse(new File(indices(server, "db1"), "b").exists());
		}
	}

	@Test
	public void reindexSwapsInTheNewGenerationAtFinishWithBackup() throws Exception {
		try (FtsTestServer server = serverWith("db1")) {
			put(server, "db1", "a", 1, 2);
			assertEquals(200, server.get("/index/reindex/src(db1)/idx(a)/start").status);
			// During the reindex, the new document goes to the new generation, so the search still
			// sees the two old ones.
			put(server, "db1", "a", 7);
			assertEquals(2, total(server, "db1", "fox"));

			// After finish(backup), only ref 7 is found and the old generation is kept as one
			// backup entry.
			assertEquals(200, server.get("/index/reindex/src(db1)/idx(a)/finish(backup)").status);
			assertEquals(1, total(server, "db1", "fox"));
			assertEquals(1, total(server, "db1", "number7"));
			assertEquals(1, list(new File(indices(server, "db1"), "a/backup")).length);
		}
	}

	@Test
	public void finishWithoutBackupKeepsNoBackup() throws Exception {
		try (FtsTestServer server = serverWith("db1")) {
			put(server, "db1", "a", 1);
			assertEquals(200, server.get("/index/reindex/src(db1)/idx(a)/start").status);
			put(server, "db1", "a", 2);
			assertEquals(200, server.get("/index/reindex/src(db1)/idx(a)/finish").status);
			// Finishing without backup leaves the backup folder empty or absent.
			assertEquals(1, total(server, "db1", "number2"));
			assertEquals(0, total(server, "db1", "number1"));
			assertEquals(0, list(new File(indices(server, "db1"), "a/backup")).length);
		}
	}

	@Test
	public void mergeJoinsTheSegmentsOfTheDatabaseOrOfOneIndex() throws Exception {
		try (FtsTestServer server = serverWith("db1", "db2")) {
			for (String db : new String[] { "db1", "db2" }) {
				for (String index : new String[] { "a", "b" }) {
					put(server, db, index, 1);
					put(server, db, index, 2);
				}
			}
			// db1 merges all its indices, db2 only index a; each index got two puts before that.
			assertEquals(200, server.get("/index/merge/src(db1)").status);
			assertEquals(200, server.get("/index/merge/src(db2)/idx(a)").status);
			// Waits about five seconds at most for the three merged indices to reach one segment
			// each.
			for (int i = 0; i < 100 && segments(server, "db1", "a") + segments(server, "db1", "b")
				+ segments(server, "db2", "a") > 3; i++) {
				Thread.sleep(50);
			}
			assertEquals(1, segments(server, "db1", "a"));
			assertEquals(1, segments(server, "db1", "b"));
			assertEquals(1, segments(server, "db2", "a"));
			// Index b of db2 was not merged and keeps its two segments.
			assertEquals(2, segments(server, "db2", "b"));
			assertEquals(4, total(server, "db1", "fox"));
		}
	}

	@Test
	public void clearRemovesIndicesAndLogsOfAKnownSource() throws Exception {
		try (FtsTestServer server = serverWith("db1")) {
			put(server, "db1", "a", 1);
			File logs = new File(server.root, "db/db1/logs");
			assertTrue(list(logs).length > 0);
			// Clearing removes every index and log file of db1, and an unknown source answers 404.
			assertEquals(200, server.get("/admin/clear/src(db1)").status);
			assertEquals(0, total(server, "db1", "fox"));
			assertEquals(0, list(indices(server, "db1")).length);
			assertEquals(0, list(logs).length);
			assertEquals(404, server.get("/admin/clear/src(nope)").status);
		}
	}

	@Test
	public void clearWithLogsKeepKeepsTheLogs() throws Exception {
		try (FtsTestServer server = serverWith("db1")) {
			put(server, "db1", "a", 1);
			File logs = new File(server.root, "db/db1/logs");
			int logFiles = list(logs).length;
			assertTrue(logFiles > 0);
			// logs(keep) clears the indices but leaves the number of log files unchanged.
			assertEquals(200, server.get("/admin/clear/src(db1)/logs(keep)").status);
			assertEquals(0, list(indices(server, "db1")).length);
			assertEquals(logFiles, list(logs).length);
		}
	}
}
