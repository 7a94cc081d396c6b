/*
 * Indexes one document with a text, an Int32 and a DateTime attribute into an in-memory Lucene
 * directory. It then rewrites plain term and range queries with SearchQueryAdjuster and counts the
 * hits. LuceneDocConverter turns the FtsDocument into Lucene documents, which are written and
 * committed by closing the IndexWriter before a DirectoryReader opens the directory. The adjuster
 * gets each attribute's full field name and converters from an IConvertersFinder built over the
 * attrTypes map, so a query on price becomes an IntExactQuery and one on created becomes a
 * DateExactQuery.
 */
package com.e1c.lucene.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e1c.base.IKeyValue;
import com.e1c.base.KeyValue;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrDef;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsDocSchema;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsSchemaId;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.convert.FtsAttrToFieldConverters;
import com.e1c.fts.convert.LuceneDocConverter;
import com.e1c.lucene.FieldConverters;
import com.e1c.lucene.FieldConvertersProvider;
import com.e1c.lucene.IConvertersFinder;
import com.e1c.lucene.SearchQueryAdjuster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.Test;

public class TypedQueriesIndexTest {

	@Test
	public void documentIsFoundByTextNumberAndDateAttributes() throws Exception {
		// attrTypes must agree with the types given to addAttr, because the finder below resolves
		// fields by this map alone.
		Map<String, FtsType> attrTypes = Map.of("name", FtsType.Text, "price", FtsType.Int32, "created", FtsType.DateTime);
		FtsDocSchema schema = new FtsDocSchema(new FtsSchemaId("goods", 1));
		FtsDocument doc = new FtsDocument();
		doc.schema = schema;
		doc.content.add("some content");
		long created = 1589709600000L; // 2020-05-17T10:00:00Z
		addAttr(doc, "name", "Green apple", FtsType.Text);
		addAttr(doc, "price", 42, FtsType.Int32);
		addAttr(doc, "created", new DateTime(created), FtsType.DateTime);

		LuceneDocConverter converter = new LuceneDocConverter(new FtsAttrToFieldConverters(), 10000, false);
		LuceneDocConverter.ConvertResults converted = converter.convert(doc);
		// No attribute failed conversion, so all three reach the index.
		assertTrue(converted.badAttrs.isEmpty());

		ByteBuffersDirectory dir = new ByteBuffersDirectory();
		// Closing the writer commits the documents, which must happen before DirectoryReader.open
		// below reads them.
		try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new StandardAnalyzer()))) {
			for (Document d : converted.luceneDocs) {
				writer.addDocument(d);
			}
		}

		FieldConvertersProvider provider = new FieldConvertersProvider();
		SearchQueryAdjuster adjuster = new SearchQueryAdjuster(new IConvertersFinder() {
			@Override
			public List<IKeyValue<String, FieldConverters>> findConverters(String attrId) {
				// An unknown id gives an empty list. A known id gives one pair of the full field
				// name and the converters for its type.
				FtsType type = attrTypes.get(attrId);
				if (type == null) {
					return Collections.emptyList();
				}
				List<IKeyValue<String, FieldConverters>> result = new ArrayList<>();
				result.add(KeyValue.of(FtsAttrId.makeFullName(attrId, type), provider.getConverters(type)));
				return result;
			}

			@Override
			public List<String> attrToFields(String attrId) {
				// Throwing makes any use of these mappings during adjustQuery fail the test.
				throw new UnsupportedOperationException();
			}

			@Override
			public List<String> attrsToFields(Enumeration<String> attrIds) {
				throw new UnsupportedOperationException();
			}
		});

		try (DirectoryReader reader = DirectoryReader.open(dir)) {
			IndexSearcher searcher = new IndexSearcher(reader);

			// text: a word of the tokenized value
			assertHits(1, searcher, adjuster.adjustQuery(new TermQuery(new Term("name", "apple"))));
			// name is tokenized, so apple, a word of the value, matches, and pear does not.
			assertHits(0, searcher, adjuster.adjustQuery(new TermQuery(new Term("name", "pear"))));

			// number: exact and range from query text, and a typed range moved to the typed field
			Query price = adjuster.adjustQuery(new TermQuery(new Term("price", "42")));
			assertTrue(price instanceof IntExactQuery);
			assertHits(1, searcher, price);
			assertHits(0, searcher, adjuster.adjustQuery(new TermQuery(new Term("price", "41"))));
			// The inclusive flags are kept: 40 to 50 with both ends included holds 42, while 40 to
			// 42 with the upper end excluded does not.
			assertHits(1, searcher, adjuster.adjustQuery(TermRangeQuery.newStringRange("price", "40", "50", true, true)));
			assertHits(0, searcher, adjuster.adjustQuery(TermRangeQuery.newStringRange("price", "40", "42", true, false)));
			// With 41 excluded and no upper bound, 42 is still held. The range 42 to 43 finds the
			// document only while 42 is included.
			assertHits(1, searcher, adjuster.adjustQuery(IntRangeQuery.newRange("price", 41, null, false, true)));
			assertHits(1, searcher, adjuster.adjustQuery(IntRangeQuery.newRange("price", 42, 43, true, false)));
			assertHits(0, searcher, adjuster.adjustQuery(IntRangeQuery.newRange("price", 42, 43, false, true)));

			// date: exact and range from query text, and a date-time range converted to a date range
			Query date = adjuster.adjustQuery(new TermQuery(new Term("created", "2020-05-17T10:00:00Z")));
			assertTrue(date instanceof DateExactQuery);
			assertHits(1, searcher, date);
			// A range spanning the year of the stored date finds the document, and the range over
			// the following year does not.
			assertHits(1, searcher, adjuster.adjustQuery(TermRangeQuery.newStringRange("created", "2020-01-01", "2020-12-31", true, true)));
			assertHits(0, searcher, adjuster.adjustQuery(TermRangeQuery.newStringRange("created", "2021-01-01", "2021-12-31", true, true)));
			// A range that ends exactly at created with that end included finds the document. One
			// that starts at created with the start excluded does not.
			assertHits(1, searcher, adjuster.adjustQuery(DateTimeRangeQuery.newRange("created",
				new DateTime(created - 1000), new DateTime(created), false, true)));
			assertHits(0, searcher, adjuster.adjustQuery(DateTimeRangeQuery.newRange("created",
				new DateTime(created), null, false, true)));
		}
	}

	protected static void addAttr(FtsDocument doc, String id, Object value, FtsType type) {
		// Adds both the value and a stored definition with the same id and type to the document's
		// schema.
		doc.attrs.put(id, FtsAttr.of(id, value, true, type));
		FtsAttrDef def = new FtsAttrDef();
		def.id = id;
		def.type = type;
		def.stored = true;
		((FtsDocSchema)doc.schema).attrs.put(id, def);
	}

	protected static void assertHits(int expected, IndexSearcher searcher, Query query) throws Exception {
		// Counts hits with searcher.count and uses the query's text as the failure message.
		assertEquals(query.toString(), expected, searcher.count(query));
	}
}
