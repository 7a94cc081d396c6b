/*
 * Checks the XML serializer in both directions: reading a docset with its schema and documents,
 * writing search results, reading a remove request, and writing then reading a schema file.
 * Readers take an input stream built from a UTF-8 string by stream. Writers fill a byte array that
 * is then read back, with the kXML pull parser for results and with the schema reader for schemas.
 * The serializer hands out a separate reader or writer for each format.
 */
package com.e1c.fts.client.serialization.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e1c.core.collection.En;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsDocSchema;
import com.e1c.fts.api.model.FtsDocsRemove;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsEvent;
import com.e1c.fts.api.model.FtsFieldDef;
import com.e1c.fts.api.model.FtsFoundDoc;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class FtsXmlSerializerTest {

	protected final FtsXmlSerializer serializer = new FtsXmlSerializer();

	/**
	 * Wraps the XML in a stream of UTF-8 bytes, the form every reader here takes.
	 */
	protected static InputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void readsDocsetWithSchemaAndSeveralDocuments() {
		// The docset covers a lowercase type name, a default value and a field. It also has an
		// attribute with its own type that the schema lacks, an unknown element with a child, an
		// attribute with no type, and each way of giving the document event.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<docset id=\"set-1\" index=\"docs\">\n"
				+ "  <schema>\n"
				+ "    <attr id=\"ref\" type=\"Int64\" key=\"true\" stored=\"true\"/>\n"
				+ "    <attr id=\"name\" type=\"text\" stored=\"true\" default=\"none\"/>\n"
				+ "    <field id=\"comment\"/>\n"
				+ "  </schema>\n"
				+ "  <doc event=\"new\">\n"
				+ "    <attr id=\"ref\">\n 1 \n</attr>\n"
				+ "    <attr id=\"name\"> Alpha &amp; Beta </attr>\n"
				+ "    <attr id=\"price\" type=\"Float64\">2.5</attr>\n"
				+ "    <title>First</title>\n"
				+ "    <field id=\"comment\">note</field>\n"
				+ "    <content>block one</content>\n"
				+ "    <content>block two</content>\n"
				+ "  </doc>\n"
				+ "  <doc>\n"
				+ "    <attr id=\"ref\">2</attr>\n"
				+ "    <unknown><x/></unknown>\n"
				+ "    <attr id=\"extra\">free</attr>\n"
				+ "  </doc>\n"
				+ "  <doc event=\"delete\"><attr id=\"ref\">3</attr></doc>\n"
				+ "</docset>";

		// The docset is closed by try-with-resources once its documents have been read.
		try (FtsDocset docset = serializer.getDocsetReader().createDocset(stream(xml))) {
			assertEquals("set-1", docset.id);
			IFtsDocSchema schema = docset.schema;
			assertEquals("docs", schema.getId().getIndexName());
			IFtsAttrDef ref = schema.getAttrs().get("ref");
			assertEquals(FtsType.Int64, ref.getType());
			assertTrue(ref.isUniqueKey());
			assertTrue(ref.isStored());
			assertEquals(FtsType.Text, schema.getAttrs().get("name").getType());
			assertFalse(schema.getAttrs().get("name").isUniqueKey());
			assertEquals("none", schema.getAttrs().get("name").getDefaultValue());
			assertTrue(schema.getFields().containsKey("comment"));

			List<FtsDocument> docs = new ArrayList<>();
			while (docset.docs.hasMoreElements()) {
				docs.add(docset.docs.nextElement());
			}
			assertEquals(3, docs.size());

			FtsDocument first = docs.get(0);
			// Documents are numbered from zero in the order they appear in the docset.
			assertEquals(0, first.index);
			// The event new maps to New. The second document has no event and becomes Update, and
			// the third says delete.
			assertEquals(FtsEvent.New, first.event);
			assertEquals("docs", first.getIndexName());
			// Typed values are trimmed, text keeps its white space; types and stored come from the
			// schema unless the value names its own.
			FtsAttr firstRef = first.attrs.get("ref");
			assertEquals("1", firstRef.value);
			assertEquals(FtsType.Int64, firstRef.type);
			assertTrue(firstRef.stored);
			// The &amp; entity is decoded, and the spaces around the text are kept.
			assertEquals(" Alpha & Beta ", first.attrs.get("name").value);
			FtsAttr price = first.attrs.get("price");
			assertEquals(FtsType.Float64, price.type);
			// price names its own type, and since the schema does not list it, it is not stored.
			assertFalse(price.stored);
			assertEquals("First", first.title);
			assertEquals("note", first.fields.get("comment").value);
			assertEquals(2, first.content.size());
			assertEquals("block two", first.content.get(1));

			FtsDocument second = docs.get(1);
			assertEquals(1, second.index);
			assertEquals(FtsEvent.Update, second.event);
			// An attribute with no type that the schema does not know gets Unknown. The unknown
			// element and its child are skipped, so ref and extra are the only two attributes.
			assertEquals(FtsType.Unknown, second.attrs.get("extra").type);
			assertEquals(2, second.attrs.size());
			// A document without content still gets one (empty) block.
			assertEquals(1, second.content.size());
			assertEquals("", second.content.get(0));

			assertEquals(FtsEvent.Delete, docs.get(2).event);
			assertEquals("3", docs.get(2).attrs.get("ref").value);
		}
	}

	@Test
	public void writesResultsWithDocumentsAndAttributes() throws Exception {
		// Two documents with the same index, reader and score are told apart by docNum 10 and 11.
		// Each has ref and name in insertion order.
		FtsResults results = new FtsResults();
		results.total = 42;
		results.skip = 0;
		results.take = 2;
		// The query holds & and angle brackets, so the writer must escape them for the text to
		// read back unchanged.
		results.userQuery = "alpha & <beta>";
		results.searchTimeMillis = 7;
		List<FtsFoundDoc> found = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			FtsFoundDoc doc = new FtsFoundDoc();
			doc.indexName = "docs";
			doc.iReader = 0;
			doc.docNum = 10 + i;
			doc.score = 1.5f;
			doc.title = "Title " + i;
			doc.shortFragment = "short " + i;
			Map<String, String> attrs = new LinkedHashMap<>();
			attrs.put("ref", Integer.toString(i));
			attrs.put("name", "N" + i);
			doc.attrs = attrs;
			found.add(doc);
		}
		results.docs = En.fromIter(found);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes to memory, then reads the output back with a pull parser so the structure is
		// checked rather than the exact text.
		serializer.getResultWriter().writeResults(out, results);

		XmlPullParser p = new KXmlParser();
		p.setInput(new ByteArrayInputStream(out.toByteArray()), "UTF-8");
		assertEquals(XmlPullParser.START_TAG, p.nextTag());
		assertEquals("results", p.getName());
		assertEquals("42", p.getAttributeValue(null, "total"));
		assertEquals("2", p.getAttributeValue(null, "take"));
		// searchTimeMillis is written under the attribute name searchTime.
		assertEquals("7", p.getAttributeValue(null, "searchTime"));

		String query = null;
		List<String> docNums = new ArrayList<>();
		List<String> attrTexts = new ArrayList<>();
		List<String> fragments = new ArrayList<>();
		String tag = null;
		String attrId = null;
		// tag holds the element whose text is expected. It is cleared at each end tag so that
		// white space between elements is not taken as the text of the last one.
		for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				tag = p.getName();
				if ("doc".equals(tag)) {
					assertEquals("docs", p.getAttributeValue(null, "index"));
					// Each doc element names its reader and number, joined here as reader:num.
					docNums.add(p.getAttributeValue(null, "reader") + ":" + p.getAttributeValue(null, "num"));
				} else if ("attr".equals(tag)) {
					attrId = p.getAttributeValue(null, "id");
				}
			} else if (ev == XmlPullParser.TEXT && tag != null) {
				if ("query".equals(tag)) {
					query = p.getText();
				} else if ("attr".equals(tag)) {
					attrTexts.add(attrId + "=" + p.getText());
				} else if ("shortFragment".equals(tag)) {
					fragments.add(p.getText());
				}
			} else if (ev == XmlPullParser.END_TAG) {
				tag = null;
			}
		}
		assertEquals("alpha & <beta>", query);
		assertEquals(List.of("0:10", "0:11"), docNums);
		// Attributes come out in the order of each document's map, and documents in the order they
		// were given.
		assertEquals(List.of("ref=0", "name=N0", "ref=1", "name=N1"), attrTexts);
		assertEquals(List.of("short 0", "short 1"), fragments);
	}

	@Test
	public void readsRemoveWithIndicesAndQueries() {
		// Index names may come from a name attribute or from element text. A blank name is
		// dropped, and query text is trimmed.
		String xml = "<remove>"
				+ "<index name=\"old\"/>"
				+ "<index>older</index>"
				+ "<index name=\"  \"/>"
				+ "<query index=\"docs\">ref:1</query>"
				+ "<query index=\"files\"> name:Alpha* </query>"
				+ "</remove>";

		FtsDocsRemove remove = serializer.getDocsRemoveReader().readRemove(stream(xml));

		assertEquals(List.of("old", "older"), remove.indexNames);
		assertEquals(2, remove.queries.size());
		assertEquals("docs", remove.queries.get(0).index);
		assertEquals("ref:1", remove.queries.get(0).query);
		assertEquals("files", remove.queries.get(1).index);
		assertEquals("name:Alpha*", remove.queries.get(1).query);
	}

	@Test
	public void writesAndReadsSchemaFile() {
		FtsDocSchema schema = new FtsDocSchema(new FtsSchemaId("docs", 3));
		// ref is a Uuid key with no default, and date carries a default value, so both kinds of
		// definition make the round trip.
		FtsAttrDef ref = FtsAttrDef.of(FtsAttr.of("ref", null, true, FtsType.Uuid));
		ref.uniqueKey = true;
		schema.attrs.put(ref.id, ref);
		FtsAttrDef date = FtsAttrDef.of(FtsAttr.of("date", null, false, FtsType.DateTime));
		date.defaultValue = "2020-01-01";
		schema.attrs.put(date.id, date);
		schema.fields.put("comment", FtsFieldDef.of("comment"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serializer.getSchemaWriter().writeSchema(out, schema);
		// Reads the written bytes back, passing 5 as the version, unlike the 3 that was written.
		IFtsDocSchema read = serializer.getSchemaReader().readSchema(new ByteArrayInputStream(out.toByteArray()), 5);

		// The version comes from the caller, the index name from the file.
		assertEquals(new FtsSchemaId("docs", 5), read.getId());
		assertEquals(2, read.getAttrs().size());
		for (IFtsAttrDef def : schema.attrs.values()) {
			// Merge.equals compares each original definition with the one read under the same id.
			assertTrue(def.getId(), FtsAttrDef.Merge.equals(def, read.getAttrs().get(def.getId())));
		}
		assertNull(read.getAttrs().get("ref").getDefaultValue());
		assertEquals(List.of("comment"), new ArrayList<>(read.getFields().keySet()));
	}
}
