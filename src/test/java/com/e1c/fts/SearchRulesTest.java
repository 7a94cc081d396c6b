/*
 * Runs searches over HTTP against a test server pre-filled by IndexSearchJobsTest.serverWithDocs,
 * and checks the reported totals and the returned XML as plain text. Each test first puts its own
 * docset through /index/put. It then queries with path options such as skip, take, load, indices,
 * invert and regex, or posts a search body as XML. The asserted counts include documents from the
 * pre-filled indexes, so changing those documents shifts every total here. The search helper fails
 * the test on any status but 200 and uses the body as the failure message.
 */
package com.e1c.fts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Paging, loaded attributes, the indices filter, query bodies, phrases and errors of the search.
 */
public class SearchRulesTest {

	static String search(FtsTestServer server, String path) throws Exception {
		FtsTestServer.Answer answer = server.get(path);
		assertEquals(answer.body, 200, answer.status);
		return answer.body;
	}

	@Test
	public void honoursSearchOptionsAndBody() throws Exception {
		try (FtsTestServer server = IndexSearchJobsTest.serverWithDocs()) {
			// One more apples document in a separate index, so the searches below span two
			// indexes: the two hits in docs plus this one give the total of three.
			String other = "<docset index='other'><schema><attr id='id' type='Int32' key='true'/></schema>"
				+ "<doc><attr id='id'>1</attr><content>apples in another index</content></doc></docset>";
			assertEquals(200, server.post("/index/put/src(db1)", other).status);

			String body = search(server, "/search/src(db1)/skip(1)/take(1)?q=apples");
			assertTrue(body, body.contains("total=\"3\" skip=\"1\" take=\"1\""));
			// Splitting on the start of a doc element yields one more piece than there are
			// elements. One means a single document came back even though the total is three.
			assertEquals(1, body.split("<doc ").length - 1);

			body = search(server, "/search/src(db1)?q=apples");
			// Without load, stored attributes such as name are left out of each document.
			assertFalse(body, body.contains("<attr id=\"name\">"));
			assertTrue(search(server, "/search/src(db1)/load(name)?q=apples&s=name:beta").contains("total=\"1\""));

			// indices(docs) keeps the two hits of that index. invert keeps every index but docs,
			// which leaves the one hit in other. regex reads o.* as a pattern that matches other.
			assertTrue(search(server, "/search/src(db1)/indices(docs)?q=apples").contains("total=\"2\""));
			assertTrue(search(server, "/search/src(db1)/indices(docs)/invert?q=apples").contains("total=\"1\""));
			assertTrue(search(server, "/search/src(db1)/indices(o.*)/regex?q=apples").contains("total=\"1\""));

			// The XML body carries the same options as the path: take, load and an indices list.
			// So the total is two, and one document comes back with its name.
			FtsTestServer.Answer answer = server.post("/search/src(db1)",
				"<search take='1'><query>apples</query><load>name</load><indices><index>docs</index></indices></search>");
			assertEquals(200, answer.status);
			assertTrue(answer.body, answer.body.contains("total=\"2\" skip=\"0\" take=\"1\""));
			assertTrue(answer.body, answer.body.contains("<attr id=\"name\">"));
		}
	}

	@Test
	public void findsPhrasesAndPartsOfCompoundWordsAndReplacesByTextKey() throws Exception {
		try (FtsTestServer server = IndexSearchJobsTest.serverWithDocs()) {
			String doc = "<docset index='parts'><schema><attr id='code' type='Text' key='true'/></schema>"
				+ "<doc><attr id='code'>Ab12 Cd</attr><content>order X200 ready today</content></doc></docset>";
			// The twin differs in its text key and in its code word, so the phrase and part
			// searches below can tell the two documents apart.
			String twin = doc.replace("Ab12 Cd", "Zx").replace("X200", "Y300");
			// Each document is put twice, which checks that a put with an existing text key
			// replaces the document: ready still finds two, not four.
			for (int i = 0; i < 2; i++) {
				assertEquals(200, server.post("/index/put/src(db1)", doc).status);
				assertEquals(200, server.post("/index/put/src(db1)", twin).status);
			}

			// %22 and + are the URL forms of a quote and a space. The phrase matches only the
			// first document because the twin has Y300.
			assertTrue(search(server, "/search/src(db1)?q=%22x200+ready%22").contains("total=\"1\""));
			// A number inside the compound word X200 is found on its own.
			assertTrue(search(server, "/search/src(db1)?q=200").contains("total=\"1\""));
			assertTrue(search(server, "/search/src(db1)?q=ready").contains("total=\"2\""));
			// A quoted value of the key attribute, its space included, finds its one document.
			assertTrue(search(server, "/search/src(db1)?q=code:%22ab12+cd%22").contains("total=\"1\""));
		}
	}

	@Test
	public void findsAndLoadsAttributesOfNonTextTypes() throws Exception {
		try (FtsTestServer server = IndexSearchJobsTest.serverWithDocs()) {
			String doc = "<docset index='typed'><schema><attr id='k' type='Int32' key='true' stored='true'/>"
				+ "<attr id='b' type='Byte' stored='true'/><attr id='s' type='Int16' stored='true'/>"
				+ "<attr id='u' type='Uuid' stored='true'/><attr id='uri' type='Uri' stored='true'/>"
				+ "<attr id='bin' type='Binary' stored='true'/><attr id='b64' type='Base64' stored='true'/>"
				+ "<attr id='at' type='DateTime'/><attr id='name' type='Uri'/></schema>"
				+ "<doc><attr id='k'>7</attr><attr id='name'>http://alpha.org/x</attr><attr id='b'>5</attr><attr id='s'>300</attr><attr id='at'>2024-01-31T20:00:00</attr>"
				+ "<attr id='u'>123e4567-e89b-12d3-a456-426614174000</attr><attr id='uri'>http://example.com/a</attr>"
				+ "<attr id='bin'>68656c6c6f</attr><attr id='b64'>aGVsbG8gd29ybGQsIGhlbGxvIGZ0cw==</attr><content>typed doc</content></doc>"
				+ "</docset>";
			assertEquals(200, server.post("/index/put/src(db1)", doc).status);

			// %5B and %5D are brackets, so some of these are ranges. Each exact or range query on
			// the Byte, Int16, Uuid, Uri and DateTime attributes must find the one typed document.
			for (String q : new String[] { "b:5", "b:%5B1+TO+9%5D", "s:300", "s:%5B200+TO+400%5D",
					"u:123e4567-e89b-12d3-a456-426614174000", "uri:%22http://example.com/a%22",
					"at:%5B2024-01-31T12:00:00+TO+2024-02-01T00:00:00%5D", "at:%5B2024-01-31T00:00:00Z+TO+2024-12-31T00:00:00Z%5D" }) {
				assertTrue(q, search(server, "/search/src(db1)?q=" + q).contains("total=\"1\""));
			}
			// A range that ends before the stored time of at on the same day finds nothing, so the
			// range is compared with the full date-time, not with the day alone.
			assertTrue(search(server, "/search/src(db1)?q=at:%5B2024-01-31T00:00:00+TO+2024-01-31T12:00:00%5D").contains("total=\"0\""));
			// binary types have no search converters, so their queries find nothing
			assertTrue(search(server, "/search/src(db1)?q=bin:68656c6c6f").contains("total=\"0\""));
			assertTrue(search(server, "/search/src(db1)?q=b64:aGVsbG8gd29ybGQsIGhlbGxvIGZ0cw%3D%3D").contains("total=\"0\""));
			// name is text in docs and a URI here, and a prefix searches both
			assertTrue(search(server, "/search/src(db1)?q=name:alp*").contains("total=\"2\""));

			// load names only stored attributes. The Binary value comes back as it was given,
			// while the Base64 value comes back written as hex.
			String body = search(server, "/search/src(db1)/load(b,s,u,uri,bin,b64)?q=typed");
			for (String attr : new String[] { "b\">5<", "s\">300<", "u\">123e4567-e89b-12d3-a456-426614174000<",
					"uri\">http://example.com/a<", "bin\">68656c6c6f<", "b64\">68656c6c6f20776f726c642c2068656c6c6f20667473<" }) {
				assertTrue(body, body.contains("<attr id=\"" + attr));
			}
		}
	}

	@Test
	public void answersErrorForMalformedQuery() throws Exception {
		try (FtsTestServer server = IndexSearchJobsTest.serverWithDocs()) {
			FtsTestServer.Answer answer = server.get("/search/src(db1)?q=%28apples");
			// An unbalanced parenthesis (%28) is answered with status 500, and the body names the
			// parse exception.
			assertEquals(500, answer.status);
			assertTrue(answer.body, answer.body.contains("FtsParseException"));
		}
	}
}
