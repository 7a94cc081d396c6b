/*
 * Indexes two Russian documents in a temporary folder with IndexEngine and searches them with
 * SearchEngine, both built on one LuceneIndexFactory over a single analyzer map. The query is
 * built with the stemming analyzer, so an inflected form of the word matches. The search loads
 * only the title and produces short fragments with the matched word in bold. The test also checks
 * that closing the results leaves no searcher references open, and it closes the engine in finally
 * whatever the outcome.
 */
package com.e1c.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e1c.base.ISharedRef;
import com.e1c.base.locale.LangCode;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadSet;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.core.AnalyzerMapFactory;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.document.VecTextField;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.index.IndexEngineConfig;
import com.e1c.lucene.index.LuceneIndexFactory;

import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.QueryBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexAndSearchEngineTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void indexedDocumentIsFoundByStemOfWordWithHighlightedFragment() throws Exception {
		// Uses the Standard tokenizer, with Russian given for both language arguments.
		IAnalyzerMap analyzers = new AnalyzerMapFactory().createAnalyzerMap(FtsTokenizer.Standard,
			LangCode.of("ru"), LangCode.of("ru"));
		// The factory gets the analyzer map through a supplier, and the query and highlight
		// analyzers below come from the same map.
		LuceneIndexFactory indexFactory = new LuceneIndexFactory(() -> analyzers, null, null);
		IndexEngine engine = new IndexEngine(folder.newFolder("idx").getPath(), new IndexEngineConfig(),
			indexFactory, null, null);
		try {
			engine.addDocuments(List.of(
				doc("Накладная", "Приходная накладная на столы и стулья для офиса"),
				doc("Отчет", "Отчет о продажах за второй квартал")));
			assertEquals(2, engine.numDocs());

			SearchEngineConfig cfg = new SearchEngineConfig();
			SearchEngine searchEngine = new SearchEngine(cfg, new SearchToolsFactory(cfg), indexFactory);
			// "стол" finds "столы" through the Russian stem
			Query query = new QueryBuilder(analyzers.getDefaultAnalyzer(AnalyzePurpose.StemQuery))
				.createBooleanQuery("content", "стол");

			SearchEngineQuery q = new SearchEngineQuery();
			q.query = query;
			// Only title is loaded, which is why content is absent from the found document below.
			q.fieldsToLoad = ReadSet.of(Set.of("title"));
			q.nTake = 10;
			q.shortFragments = true;
			q.getTitles = true;
			q.highlightAnalyzer = analyzers.getDefaultAnalyzer(AnalyzePurpose.Indexing);
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ISharedRef<IndexSearcher> searcher = (ISharedRef) engine.getIndexSearcher();
			q.searchers = LineList.of(searcher);

			try (SearchResults results = searchEngine.search(q)) {
				// Only the first document holds a form of the stem, so the second does not match.
				assertEquals(1, results.topDocs.totalHits);
				assertTrue(results.results.hasMoreElements());
				SearchResults.FoundDoc found = results.results.nextElement();
				assertEquals("Накладная", found.title);
				assertEquals("Накладная", found.doc.get("title").stringValue());
				assertNull(found.doc.get("content"));
				assertEquals(0, found.readerIndex);
				String fragment = searchEngine.concatShortFragments(found.shortFragments);
				assertTrue(fragment, fragment.contains("на <b>столы</b> и стулья"));
			}
			// Closing the results must release the searcher reference they took.
			assertEquals(0, engine.openedRefsCount());
		} finally {
			engine.close();
		}
	}

	protected static Document doc(String title, String content) {
		Document doc = new Document();
		// Both fields are stored, but only title is asked for in the search.
		doc.add(new VecTextField("title", title, Field.Store.YES));
		doc.add(new VecTextField("content", content, Field.Store.YES));
		return doc;
	}
}
