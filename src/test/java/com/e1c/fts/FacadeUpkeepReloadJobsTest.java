/*
 * Tests the in-process facade, one pass of the upkeep timer and the reload of a root folder, each
 * over a fresh temporary root. configs() builds the settings and also replaces the process-wide
 * App settings, so each call points logging at its own root. Docsets are built by filling the DOCS
 * template with doc() elements and parsing the result with the XML docset reader. search()
 * collects the stored name of each hit. Some tests open private fields by reflection to shorten a
 * timeout or to run the timer task by hand, and changes() reads back a database's change log to
 * check which documents reached the index and in what order.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e1c.core.app.App;
import com.e1c.core.app.DefaultAppSettings;
import com.e1c.core.app.UserAppSettings;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.changes.FtsLogRecord;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsDbReindexManager;
import com.e1c.fts.api.core.IFtsDbWarmUp;
import com.e1c.fts.api.core.IFtsReadModeToggle;
import com.e1c.fts.api.facade.IFtsIndexFacade;
import com.e1c.fts.api.facade.IFtsSearchFacade;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsFoundDoc;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.app.FtsApp;
import com.e1c.fts.changes.FtsDbChangeLog;
import com.e1c.fts.client.serialization.xml.FtsXmlSerializer;
import com.e1c.fts.core.FtsConfigs;
import com.e1c.fts.core.FtsDefaultConfigs;
import com.e1c.fts.core.FtsDatabases;
import com.e1c.fts.core.FtsDbReindexManager;
import com.e1c.fts.core.FtsDepsFactory;
import com.e1c.fts.core.FtsFacadeApi;
import com.e1c.fts.core.FtsRootDependencies;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The in-process API, the background upkeep and the reload of a root folder.
 */
public class FacadeUpkeepReloadJobsTest {

	/**
	 * Format string whose %s takes the concatenated doc elements; ref is the stored Int64 key and
	 * name is stored, so searches can load it.
	 */
	static final String DOCS = "<docset index=\"docs\"><schema>"
		+ "<attr id=\"ref\" type=\"Int64\" key=\"true\" stored=\"true\"/>"
		+ "<attr id=\"name\" type=\"Text\" stored=\"true\"/></schema>"
		+ "%s</docset>";

	/**
	 * Values are pasted in without escaping, so name and content must hold no XML markup
	 * characters.
	 */
	static String doc(int ref, String name, String content) {
		return "<doc><attr id=\"ref\">" + ref + "</attr><attr id=\"name\">" + name + "</attr>"
			+ "<content>" + content + "</content></doc>";
	}

	/**
	 * UTF-8 encoding matters for the Cyrillic content of the reload test; callers close the
	 * returned docset with try-with-resources.
	 */
	static FtsDocset docset(String docs) {
		return new FtsXmlSerializer().getDocsetReader()
			.createDocset(new ByteArrayInputStream(String.format(DOCS, docs).getBytes(StandardCharsets.UTF_8)));
	}

	static FtsConfigs configs(File root) {
		// App.settings is global, so the logs folder of the last call wins for every test after
		// it.
		App.settings(new DefaultAppSettings(UserAppSettings.of()
			.mainClass(FtsApp.class)
			.logsFolder(new File(root, "logs").getAbsolutePath())));
		FtsConfigs configs = new FtsConfigs(new FtsDefaultConfigs());
		// The temporary root is the only root folder, so databases registered here are the ones a
		// later facade over the same root finds again.
		configs.location.rootFolders = LineList.of(root.getAbsolutePath());
		return configs;
	}

	/**
	 * Only the name attribute is loaded; names come back in result order, and the list is empty
	 * when nothing matches.
	 */
	static List<String> search(IFtsSearchFacade search, String query) {
		FtsSearchQuery q = new FtsSearchQuery();
		q.userQuery = query;
		q.attrs = LineList.of("name");
		List<String> names = new ArrayList<>();
		// Closing the results in the try releases them even if reading a document fails.
		try (FtsResults results = search.search(q)) {
			while (results.docs.hasMoreElements()) {
				names.add(results.docs.nextElement().attrs.get("name"));
			}
		}
		return names;
	}

	@Test
	public void j15FacadeIndexesSearchesAndRemovesInProcess() throws Exception {
		File root = Files.createTempDirectory("fts-facade").toFile();
		try (FtsFacadeApi facade = new FtsFacadeApi(configs(root))) {
			// The facade must answer the ping before a database is registered on it.
			assertTrue(facade.info().ping());
			facade.admin().registerDb(new FtsDbInitParams("db1"));
			IFtsIndexFacade index = facade.index("db1");
			// Both documents contain apple, so the next search returns two names.
			try (FtsDocset ds = docset(doc(1, "Alpha", "red apple") + doc(2, "Beta", "green apple"))) {
				index.index(ds);
			}
			IFtsSearchFacade search = facade.search("db1");
			assertEquals(2, search(search, "apple").size());

			// No attributes are loaded here; only the reader number and document number of the
			// first hit are needed to address it in the fragments query.
			FtsSearchQuery q = new FtsSearchQuery();
			q.userQuery = "red";
			FtsFoundDoc found;
			try (FtsResults results = search.search(q)) {
				found = results.docs.nextElement();
			}
			FtsFragmentsQuery fq = new FtsFragmentsQuery();
			fq.userQuery = "red";
			fq.shortFragments = true;
			// The fragment is asked for by the hit's position, reader plus document number, not by
			// its key.
			fq.docNums = LineList.of(new DocNum(found.iReader, found.docNum));
			try (FtsResults frags = search.findFragments(fq)) {
				assertTrue(frags.docs.nextElement().shortFragment.contains("red"));
			}

			// The query ref:1 removes only Alpha, leaving Beta as the one apple hit.
			index.remove("docs", "ref:1");
			assertEquals(List.of("Beta"), search(search, "apple"));

			// Alpha and Beta are not indexed again during the reindex, so finishing it leaves only
			// Gamma.
			index.startReindex("docs");
			try (FtsDocset ds = docset(doc(3, "Gamma", "yellow apple"))) {
				index.index(ds);
			}
			index.finishReindex("docs");
			assertEquals(List.of("Gamma"), search(search, "apple"));

			// Dropping the whole docs index leaves the search with no hits rather than failing.
			index.removeIndex("docs");
			assertEquals(List.of(), search(search, "apple"));
			facade.admin().clearDb("db1");
		}
	}

	@Test
	public void j16UpkeepPassFinishesReindexMergesTogglesReadModeAndWarmsUp() throws Exception {
		File root = Files.createTempDirectory("fts-upkeep").toFile();
		FtsConfigs configs = configs(root);
		// Read mode is allowed, and zero idle times with merge hours 0 to 24 make every index
		// count as idle and every hour as a merge hour on each pass.
		configs.dbConfig.indexConfig.indexEngineCfg.allowReadMode = true;
		configs.warmUpConfig.idleTime = Duration.ofMillis(0);
		configs.dbConfig.mergeConfig.idleTime = Duration.ofMillis(0);
		configs.dbConfig.mergeConfig.preferredMergeHours = new DayHours(0, 24);
		// Building the dependencies here, instead of passing configs to the facade, keeps a handle
		// on the databases and their timer task.
		FtsRootDependencies deps = new FtsDepsFactory().createRootDependencies(configs);
		try (FtsFacadeApi facade = new FtsFacadeApi(deps)) {
			for (String db : List.of("db1", "db2")) {
				facade.admin().registerDb(new FtsDbInitParams(db));
				try (FtsDocset ds = docset(doc(1, "Alpha", "red apple"))) {
					facade.index(db).index(ds);
				}
			}
			// db1 is left in an unfinished reindex whose new generation holds only Beta.
			facade.index("db1").startReindex("docs");
			try (FtsDocset ds = docset(doc(2, "Beta", "green apple"))) {
				facade.index("db1").index(ds);
			}
			FtsDatabases dbs = (FtsDatabases) deps.databases.get();
			IFtsDatabase db1 = dbs.getDatabase("db1");
			IFtsDatabase db2 = dbs.getDatabase("db2");
			// the idle time before an unfinished reindex is closed is fixed at a day
			Field idle = FtsDbReindexManager.class.getDeclaredField("reindexIdleTimeout");
			idle.setAccessible(true);
			// Only db1's reindex manager gets the zero timeout; the short sleep then lets time
			// pass beyond it so the pass treats the reindex as idle.
			idle.set(db1.getService(IFtsDbReindexManager.class), Duration.ofMillis(0));
			Thread.sleep(20);

			// one run of the task the timer runs every minute
			Field task = FtsDatabases.class.getDeclaredField("timerTask");
			task.setAccessible(true);
			// Running the task on the test thread makes the pass synchronous, so the checks below
			// see its effect at once.
			Runnable pass = (Runnable) task.get(dbs);
			pass.run();
			// The pass finished the reindex, so only Beta is found and the old generation sits as
			// the one entry of the backup folder.
			assertFalse(db1.getExistingIndex("docs").getIndexer().reindexMode());
			assertEquals(List.of("Beta"), search(facade.search("db1"), "apple"));
			String db1Folder = db1.getDbFoldersInfo().getDbFolder();
			assertEquals(1, new File(db1Folder, "indices/docs/backup").list().length);

			// one database is merged per pass, the others turn to read mode and are warmed up
			IFtsDbMergeManager merge1 = db1.getService(IFtsDbMergeManager.class);
			IFtsDbMergeManager merge2 = db2.getService(IFtsDbMergeManager.class);
			// Waits for earlier force merges to end so the second pass starts from a quiet state.
			waitFor(() -> !merge1.isForceMergeRunning() && !merge2.isForceMergeRunning());
			pass.run();
			waitFor(() -> merge1.getLastTaskEndTime() > 0 && merge2.getLastTaskEndTime() > 0);
			waitFor(() -> db1.getExistingIndex("docs").isReadMode() && db2.getExistingIndex("docs").isReadMode());
			// waitFor returns silently after about five seconds, so the conditions are asserted
			// again to make a timeout fail.
			assertTrue(merge1.getLastTaskEndTime() > 0 && merge2.getLastTaskEndTime() > 0);
			assertTrue(db1.getExistingIndex("docs").isReadMode() && db2.getExistingIndex("docs").isReadMode());
			// the warm-up the pass calls last reads the index files of every idle index
			assertEquals(1, db1.<IFtsDbWarmUp>getService(IFtsDbWarmUp.class).tryWarmUp(null));
			assertTrue(new File(db1Folder, "indices/docs/meta/schemas/Schema_v1.xml").isFile());
			assertTrue(new File(db1Folder, "logs").list().length > 0);
			// Documents without an event attribute are logged as updates, in indexing order,
			// including Beta from the finished reindex.
			assertEquals(List.of("Update docs\tref=1", "Update docs\tref=2"), changes(db1Folder));
		}
	}

	/**
	 * Reads at most 100 records from the changes folder of the database, from epoch time up to one
	 * hour ahead, and joins each event and record with a space.
	 */
	static List<String> changes(String dbFolder) {
		List<String> records = new ArrayList<>();
		try (FtsDbChangeLog log = new FtsDbChangeLog(new File(dbFolder, "changes").getPath(), null)) {
			for (FtsLogRecord rec : log.readToList(DateTime.of(0), DateTime.now().plusHours(1), 100)) {
				records.add(rec.event + " " + rec.record);
			}
		}
		return records;
	}

	@Test
	public void changeLogRecordsEachDocumentOneByOneInIndexingOrder() throws Exception {
		File root = Files.createTempDirectory("fts-changes").toFile();
		FtsConfigs configs = configs(root);
		// A commit size of 1 indexes and logs each document on its own.
		configs.dbConfig.indexConfig.maxCommitSize = 1;
		FtsRootDependencies deps = new FtsDepsFactory().createRootDependencies(configs);
		try (FtsFacadeApi facade = new FtsFacadeApi(deps)) {
			facade.admin().registerDb(new FtsDbInitParams("db1"));
			// The delete names ref 2, which was never indexed, and is still expected in the log.
			try (FtsDocset ds = docset("<doc event=\"new\"><attr id=\"ref\">1</attr><attr id=\"name\">Alpha</attr></doc>"
				+ "<doc event=\"update\"><attr id=\"ref\">1</attr><attr id=\"name\">Beta</attr></doc>"
				+ "<doc event=\"delete\"><attr id=\"ref\">2</attr></doc>")) {
				facade.index("db1").index(ds);
			}
			assertEquals(List.of("New docs\tref=1", "Update docs\tref=1", "Delete docs\tref=2"),
				changes(deps.databases.get().getDatabase("db1").getDbFoldersInfo().getDbFolder()));
		}
	}

	@Test
	public void changeLogOfABatchListsTheDocumentsThatReachTheIndexInIndexingOrder() throws Exception {
		File root = Files.createTempDirectory("fts-changes").toFile();
		// Default commit size, so the four documents go through as one batch.
		FtsRootDependencies deps = new FtsDepsFactory().createRootDependencies(configs(root));
		try (FtsFacadeApi facade = new FtsFacadeApi(deps)) {
			facade.admin().registerDb(new FtsDbInitParams("db1"));
			try (FtsDocset read = docset("<doc event=\"new\"><attr id=\"ref\">1</attr><attr id=\"name\">Alpha</attr></doc>"
				+ "<doc event=\"new\"><attr id=\"ref\">4</attr><attr id=\"name\">Bad</attr></doc>"
				+ "<doc event=\"update\"><attr id=\"ref\">3</attr><attr id=\"name\">Beta</attr></doc>"
				+ "<doc event=\"delete\"><attr id=\"ref\">2</attr></doc>")) {
				// a key the index can not convert fails the document, and the docset goes on without it
				FtsDocset ds = new FtsDocset(read.id, read.schema, En.toCloseable(En.map(read.docs, doc -> {
					// The key still holds the text read from XML here, so it is compared as the
					// string 4.
					if ("4".equals(doc.attrs.get("ref").value)) {
						doc.attrs.get("ref").value = Boolean.TRUE;
					}
					return doc;
				}), read.docs));
				facade.index("db1").index(ds);
			}
			// ref 4 is absent, and in a batch the delete is logged before the new and updated
			// documents.
			assertEquals(List.of("Delete docs\tref=2", "New docs\tref=1", "Update docs\tref=3"),
				changes(deps.databases.get().getDatabase("db1").getDbFoldersInfo().getDbFolder()));
		}
	}

	@Test
	public void oneByOneIndexingMarksTheSavedSchemaAndAsksTheResolver() throws Exception {
		File root = Files.createTempDirectory("fts-one").toFile();
		FtsConfigs configs = configs(root);
		configs.dbConfig.indexConfig.maxCommitSize = 1;
		// The first facade is closed after indexing one document, so the second one below starts
		// as a restart over the same folder.
		try (FtsFacadeApi facade = new FtsFacadeApi(configs)) {
			facade.admin().registerDb(new FtsDbInitParams("db1"));
			try (FtsDocset ds = docset(doc(1, "Alpha", "red apple"))) {
				facade.index("db1").index(ds);
			}
		}
		// after the restart a new schema is saved as version 2 while memory numbers it 1
		String docs = "<docset index=\"docs\"><schema><attr id=\"ref\" type=\"Int64\" key=\"true\" stored=\"true\"/>"
			+ "<attr id=\"z\" type=\"Int32\" stored=\"true\"/><attr id=\"u\" type=\"Uuid\"/><attr id=\"uri\" type=\"Uri\"/></schema>"
			+ "<doc><attr id=\"ref\">2</attr><attr id=\"z\">7</attr><attr id=\"u\"/><attr id=\"uri\"/><content>green apple</content></doc>"
			+ "<doc><attr id=\"ref\">3</attr><attr id=\"z\">8</attr><content>bad apple</content></doc></docset>";
		// The same configs, and so the same root, are reused, so db1 and its saved schema are
		// loaded again.
		FtsRootDependencies deps = new FtsDepsFactory().createRootDependencies(configs);
		try (FtsFacadeApi facade = new FtsFacadeApi(deps);
			FtsDocset read = new FtsXmlSerializer().getDocsetReader()
				.createDocset(new ByteArrayInputStream(docs.getBytes(StandardCharsets.UTF_8)))) {
			// empty values are no bad attributes; z of ref 3 can not be indexed, and the resolver drops
			// the document
			FtsDocset ds = new FtsDocset(read.id, read.schema, En.toCloseable(En.map(read.docs, doc -> {
				if ("3".equals(doc.attrs.get("ref").value)) {
					doc.attrs.get("z").value = Boolean.TRUE;
				}
				return doc;
			}), read.docs));
			// The indexer is called directly so a resolver can be passed; the lambda returns null
			// for every bad document.
			deps.databases.get().getDatabase("db1").getOrCreateIndex("docs").obj.getIndexer().index(ds, bad -> null);

			// Only ref 2 has green, and ref 3 is the bad one, so the single hit must carry z equal
			// to 7.
			FtsSearchQuery q = new FtsSearchQuery();
			q.userQuery = "green OR bad";
			q.attrs = LineList.of("z");
			try (FtsResults results = facade.search("db1").search(q)) {
				assertEquals("7", results.docs.nextElement().attrs.get("z"));
				assertFalse(results.docs.hasMoreElements());
			}
		}
	}

	/**
	 * Polls up to 100 times with 50 ms pauses, about five seconds, and returns without failing if
	 * the condition never holds.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void readModeToggleLeavesTheIndexSearchableAndWritable() throws Exception {
		File root = Files.createTempDirectory("fts-readmode").toFile();
		FtsConfigs configs = configs(root);
		// Read mode allowed and a zero warm-up idle time let the toggle act on the index right
		// after indexing.
		configs.dbConfig.indexConfig.indexEngineCfg.allowReadMode = true;
		configs.warmUpConfig.idleTime = Duration.ofMillis(0);
		FtsRootDependencies deps = new FtsDepsFactory().createRootDependencies(configs);
		try (FtsFacadeApi facade = new FtsFacadeApi(deps)) {
			facade.admin().registerDb(new FtsDbInitParams("db1"));
			try (FtsDocset ds = docset(doc(1, "Alpha", "red apple"))) {
				facade.index("db1").index(ds);
			}
			IFtsDatabase db = deps.databases.get().getDatabase("db1");
			// db1 holds one index, so one toggle is expected.
			assertEquals(1, db.<IFtsReadModeToggle>getService(IFtsReadModeToggle.class).tryToggleToReadMode(null));
			assertTrue(db.getExistingIndex("docs").isReadMode());
			assertEquals(List.of("Alpha"), search(facade.search("db1"), "apple"));
			// Indexing after the toggle must still work, giving two apple hits.
			try (FtsDocset ds = docset(doc(2, "Beta", "green apple"))) {
				facade.index("db1").index(ds);
			}
			assertEquals(2, search(facade.search("db1"), "apple").size());
		}
	}

	@Test
	public void j17RestartLoadsTheDatabasesOfTheRootFolder() throws Exception {
		File root = Files.createTempDirectory("fts-reload").toFile();
		// The first server registers db1 (201 for a new source) and indexes two documents, then
		// shuts down.
		try (FtsTestServer server = new FtsTestServer(root)) {
			assertEquals(201, server.get("/admin/register/src(db1)").status);
			assertEquals(200, server.post("/index/put/src(db1)",
				String.format(DOCS, doc(1, "Alpha", "red apple") + doc(2, "Beta", "green apple"))).status);
		}
		// A second server over the same root finds db1 without registering it, and registering
		// again returns 200 for a known source.
		try (FtsTestServer server = new FtsTestServer(root)) {
			FtsTestServer.Answer answer = server.get("/search/src(db1)?q=apple");
			assertEquals(200, answer.status);
			assertTrue(answer.body, answer.body.contains("total=\"2\""));
			assertEquals(200, server.get("/admin/register/src(db1)").status);
		}
	}

	@Test
	public void reloadKeepsAnEncodedDbNameItsLanguageAndAnUnfinishedReindex() throws Exception {
		File root = Files.createTempDirectory("fts-reload").toFile();
		// The name holds a space and the locale is Russian; both must survive the restart.
		FtsDbInitParams params = new FtsDbInitParams("Db One");
		params.locale = new Locale("ru");
		try (FtsFacadeApi facade = new FtsFacadeApi(configs(root))) {
			facade.admin().registerDb(params);
			try (FtsDocset ds = docset(doc(1, "Alpha", "красные яблоки"))) {
				facade.index("Db One").index(ds);
			}
			facade.index("Db One").startReindex("docs");
			try (FtsDocset ds = docset(doc(2, "Beta", "зелёные яблоки"))) {
				facade.index("Db One").index(ds);
			}
		}
		try (FtsFacadeApi facade = new FtsFacadeApi(configs(root))) {
			IFtsSearchFacade search = facade.search("Db One");
			// The singular query finds the plural word, which rests on the Russian locale being
			// reloaded, and only Alpha is seen while the reindex is open.
			assertEquals(List.of("Alpha"), search(search, "яблоко"));
			// Finishing the reloaded reindex swaps in the new generation, leaving only Beta.
			facade.index("Db One").finishReindex("docs");
			assertEquals(List.of("Beta"), search(search, "яблоко"));
		}
	}

	@Test
	public void logCleanUpRemovesOnlyDbLogFilesOlderThanAWeek() throws Exception {
		File root = Files.createTempDirectory("fts-logs").toFile();
		FtsRootDependencies deps = new FtsDepsFactory().createRootDependencies(configs(root));
		try (FtsFacadeApi facade = new FtsFacadeApi(deps)) {
			facade.admin().registerDb(new FtsDbInitParams("db1"));
			File logs = new File(deps.databases.get().getDatabase("db1").getDbFoldersInfo().getLogFolder());
			// Log files are named by day as yyyyMMdd.log in the database's log folder.
			DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyyMMdd");
			File old = new File(logs, LocalDate.now().minusDays(30).format(day) + ".log");
			File fresh = new File(logs, LocalDate.now().minusDays(2).format(day) + ".log");
			assertTrue(old.createNewFile() && fresh.createNewFile());
			// A 30-day-old file is removed and a 2-day-old one kept.
			deps.logManager.get().cleanUpLogFiles();
			assertFalse(old.exists());
			assertTrue(fresh.exists());
		}
	}
}
