/*
 * Drives the real server over HTTP: registering a source with options, indexing a docset and a raw
 * file, searching by word and fetching highlighted fragments. serverWithDocs() registers db1 and
 * loads the shared docset, and each test checks status codes, files under the root or parts of the
 * XML answer.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Register a source, index a docset and a file, search and fragments over real HTTP.
 */
public class IndexSearchJobsTest {

	/**
	 * apples appears in refs 1 and 2 only, so searches for it expect a total of 2 and never Gamma.
	 */
	static final String Docset = "<?xml version='1.0' encoding='UTF-8'?>"
		+ "<docset id='b1' index='docs'><schema>"
		+ "<attr id='ref' type='Int64' key='true' stored='true'/><attr id='name' type='Text' stored='true'/>"
		+ "</schema>"
		+ "<doc><attr id='ref'>1</attr><attr id='name'>Alpha</attr><title>First</title>"
		+ "<content>The first text about apples.</content></doc>"
		+ "<doc><attr id='ref'>2</attr><attr id='name'>Beta</attr><content>Second text about pears and apples.</content></doc>"
		+ "<doc><attr id='ref'>3</attr><attr id='name'>Gamma</attr><content>Third text about plums.</content></doc>"
		+ "</docset>";

	/**
	 * Registers db1 and puts the docset into it.
	 */
	static FtsTestServer serverWithDocs() throws Exception {
		// The caller owns the returned server and must close it.
		FtsTestServer server = new FtsTestServer();
		assertEquals(201, server.get("/admin/register/src(db1)").status);
		assertEquals(200, server.post("/index/put/src(db1)", Docset).status);
		return server;
	}

	@Test
	public void registersSourceWithOptions() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			// Each path segment sets one option, and the test reads them back from db-info.xml,
			// where the tokenizer appears as Standard.
			assertEquals(201, server.get("/admin/register/src(db1)/size(1000)/loc(ru)/tokenizer(standard)/strict(false)").status);
			String info = new String(Files.readAllBytes(new File(server.root, "db/db1/db-info.xml").toPath()),
				StandardCharsets.UTF_8);
			assertTrue(info, info.contains("<estimatedSize>1000</estimatedSize>"));
			assertTrue(info, info.contains("<locale>ru</locale>"));
			assertTrue(info, info.contains("<tokenizer>Standard</tokenizer>"));
			assertTrue(info, info.contains("<strictSearch enable=\"false\" />"));
			assertEquals(200, server.post("/index/put/src(db1)", Docset).status);
			// Registering an existing source answers 200 instead of 201.
			assertEquals(200, server.get("/admin/register/src(db1)").status);
		}
	}

	@Test
	public void indexesDocsetIntoIndexCreatedOnDemand() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			assertEquals(201, server.get("/admin/register/src(db1)").status);
			// The /docset suffix indexes the same way, and the docs index is created on demand
			// with its first schema file.
			assertEquals(200, server.post("/index/put/src(db1)/docset", Docset).status);
			assertTrue(new File(server.root, "db/db1/indices/docs/meta/schemas/Schema_v1.xml").isFile());
			assertTrue(server.get("/search/src(db1)?q=apples").body.contains("total=\"2\""));
		}
	}

	@Test
	public void indexesFileWithAttributes() throws Exception {
		try (FtsTestServer server = new FtsTestServer()) {
			assertEquals(201, server.get("/admin/register/src(db1)").status);
			// A seed docset first creates the files index with name as its key.
			String schema = "<docset index='files'><schema><attr id='name' type='Text' key='true' stored='true'/></schema>"
				+ "<doc><attr id='name'>seed.txt</attr><content>seed</content></doc></docset>";
			assertEquals(200, server.post("/index/put/src(db1)", schema).status);
			byte[] file = "hello from the zebra file".getBytes(StandardCharsets.UTF_8);
			// The raw bytes are posted as one file, and the name query parameter becomes its name
			// attribute, which the search result shows.
			assertEquals(200, server.call("POST", "/index/put/src(db1)/idx(files)/file?name=a.txt", file).status);
			String body = server.get("/search/src(db1)?q=zebra").body;
			assertTrue(body, body.contains("total=\"1\""));
			assertTrue(body, body.contains("<attr id=\"name\">a.txt</attr>"));
		}
	}

	@Test
	public void searchesByWord() throws Exception {
		try (FtsTestServer server = serverWithDocs()) {
			// load(name) adds the stored name attribute to each hit.
			FtsTestServer.Answer answer = server.get("/search/src(db1)/load(name)?q=apples");
			assertEquals(200, answer.status);
			assertTrue(answer.body, answer.body.contains("total=\"2\""));
			assertTrue(answer.body, answer.body.contains("<attr id=\"name\">Alpha</attr>"));
			assertTrue(answer.body, answer.body.contains("<attr id=\"name\">Beta</attr>"));
			assertFalse(answer.body, answer.body.contains("Gamma"));
		}
	}

	@Test
	public void findsHighlightedFragments() throws Exception {
		try (FtsTestServer server = serverWithDocs()) {
			// docs(0,2) picks the third document, and frags(short,long) returns both fragment
			// kinds.
			FtsTestServer.Answer answer = server.get("/search/fragments/src(db1)/docs(0,2)/frags(short,long)?q=plums");
			assertEquals(200, answer.status);
			assertTrue(answer.body, answer.body.contains("<shortFragment>Third text about &lt;b&gt;plums&lt;/b&gt;."));
			assertTrue(answer.body, answer.body.contains("<longFragment>Third text about &lt;b&gt;plums&lt;/b&gt;."));
		}
	}
}
