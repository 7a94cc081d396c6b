/*
 * Runs one query over several index searchers as if they were one index, by wrapping their readers
 * in a MultiReader, and returns results that read each hit only when it is enumerated. search and
 * findFragments both go through find, which opens the combined reader, prepares the query and
 * hands both to a Finder. If find returns, the results own the searchers and the reader; if it
 * fails, they are closed at once. Before searching, prefix and wildcard patterns inside span near
 * queries can get a shared rewrite that caps how many terms they expand to. Reading a hit maps its
 * global number back to an index and a local number, then loads stored fields, a title and
 * highlighted fragments.
 */
package com.e1c.lucene.search;

import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.fts.api.search.DocNum;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.search.SearchResults.FoundDoc;
import com.e1c.lucene.search.rewriters.SpanNearQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.CollectionTerminatedException;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.FilterCollector;
import org.apache.lucene.search.FilterLeafCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.search.spans.SpanBoostQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanNotQuery;
import org.apache.lucene.search.spans.SpanOrQuery;
import org.apache.lucene.search.spans.SpanPositionCheckQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;

/**
 * Searches the indices given with a query as one index, then reads the found documents one by
 * one: their stored fields, titles and highlighted fragments.
 */
@Threadsafe
public class SearchEngine
{
	protected final SearchEngineConfig cfg;
	protected final SearchToolsFactory tools;
	protected final ILuceneIndexFactory indexFactory;

	/**
	 * All three collaborators are required; a null fails here with NullPointerException rather
	 * than later during a search.
	 */
	public SearchEngine(SearchEngineConfig cfg, SearchToolsFactory tools, ILuceneIndexFactory indexFactory)
	{
		this.cfg = Objects.requireNonNull(cfg);
		this.tools = Objects.requireNonNull(tools);
		this.indexFactory = Objects.requireNonNull(indexFactory);
	}

	/**
	 * The hits from nSkip to nSkip + nTake by score, with the total of hits.
	 */
	public SearchResults search(SearchEngineQuery q)
	{
		return find(q, (opened, query) -> {
			// Negative skip or take values are treated as 0, so a bad page request yields an empty
			// page rather than an exception.
			int nSkip = Math.max(0, q.nSkip);
			int nTake = Math.max(0, q.nTake);
			// The collectors must keep every hit up to the end of the page, but no more than there
			// are documents, and at least one. The long sum keeps a huge nSkip + nTake from
			// overflowing. For example, nSkip 20, nTake 10 and maxDoc 25 give numHits 25.
			int numHits = (int) Math.max(1, Math.min((long) nSkip + nTake, Math.max(1, opened.reader.maxDoc())));

			AtomicBoolean timeExceeded = new AtomicBoolean(false);
			long deadline = deadlineOf(q.searchTimeout);
			// Each slice of a multi-threaded search may call newCollector from its own thread, so
			// the list is synchronized.
			List<TopScoreDocCollector> collectors = Collections.synchronizedList(new ArrayList<>());
			CollectorManager<Collector, TopDocs> manager = new CollectorManager<Collector, TopDocs>() {
				@Override
				public Collector newCollector()
				{
					// q.after lets a search continue after the last hit of an earlier page.
					TopScoreDocCollector collector = TopScoreDocCollector.create(numHits, q.after);
					collectors.add(collector);
					// Only a deadline adds the wrapper. All collectors share one timeExceeded
					// flag, so once one slice runs out of time, the others stop at their next
					// check.
					return deadline == 0 ? collector : new TimeoutCollector(collector, deadline, timeExceeded);
				}

				@Override
				public TopDocs reduce(Collection<Collector> unused)
				{
					// Reduce ignores the collectors it is given, which may be TimeoutCollector
					// wrappers, and reads the inner ones kept above. A collector stopped by the
					// deadline still contributes the hits it gathered.
					TopDocs[] all;
					synchronized (collectors) {
						all = new TopDocs[collectors.size()];
						for (int i = 0; i < all.length; ++i) {
							all[i] = collectors.get(i).topDocs();
						}
					}
					return TopDocs.merge(numHits, all);
				}
			};
			TopDocs found = opened.searcher.search(query, manager);

			// This cuts the page out of the merged hits. With 25 hits, nSkip 20 and nTake 10, the
			// page holds hits 20 to 24; with nSkip 30, the page is empty and the copy starts at
			// the end of the array.
			ScoreDoc[] page = new ScoreDoc[Math.max(0, Math.min(found.scoreDocs.length - nSkip, nTake))];
			System.arraycopy(found.scoreDocs, Math.min(nSkip, found.scoreDocs.length), page, 0, page.length);
			opened.results.timeExceeded = timeExceeded.get();
			// The total counts all hits, not just the page, and the max score comes from the full
			// merged list.
			return new TopDocs(found.totalHits, page, found.getMaxScore());
		});
	}

	/**
	 * The given documents (position of the searcher, number in it) with the score the query gives
	 * them; numbers of no document are skipped.
	 */
	public SearchResults findFragments(SearchEngineQuery q, IReadList<DocNum> docNums)
	{
		return find(q, (opened, query) -> {
			List<ScoreDoc> docs = new ArrayList<>();
			// NaN stays when no given number resolves to a live document.
			float maxScore = Float.NaN;
			for (int i = 0; i < docNums.knownSize(); ++i) {
				DocNum num = docNums.get(i);
				int doc = opened.toGlobalDoc(num.iReader, num.docNum);
				if (doc < 0) {
					continue;
				}
				// Each score comes from explain on that one document, so the cost grows with the
				// number of documents asked for. The hits keep the given order, not score order.
				float score = opened.searcher.explain(query, doc).getValue();
				if (Float.isNaN(maxScore) || score > maxScore) {
					maxScore = score;
				}
				docs.add(new ScoreDoc(doc, score));
			}
			return new TopDocs(docs.size(), docs.toArray(new ScoreDoc[0]), maxScore);
		});
	}

	@ReturnNull
	public String concatShortFragments(@Nullable String[] fragments)
	{
		return concat(fragments, cfg.shortFrag);
	}

	@ReturnNull
	public String concatLongFragments(@Nullable String[] fragments)
	{
		return concat(fragments, cfg.longFrag);
	}

	@ReturnNull
	protected String concat(@Nullable String[] fragments, @Nullable FragmentConfig frag)
	{
		if (fragments == null) {
			return null;
		}
		// A missing config or delimiter joins the fragments with nothing between them.
		String delimiter = frag != null && frag.delimiter != null ? frag.delimiter : "";
		return String.join(delimiter, fragments);
	}

	// -- searching --

	/**
	 * Searches one reader over the readers of all the searchers, so document numbers of every
	 * index follow those of the indices before it. The results own the searchers of the query,
	 * also when the search fails.
	 */
	protected SearchResults find(SearchEngineQuery q, Finder finder)
	{
		// The results are created first, so the finally block can close them and release the
		// searchers whatever fails after this.
		SearchResults results = new SearchResults(q.searchers);
		boolean found = false;
		try {
			IndexReader[] readers = new IndexReader[q.searchers.knownSize()];
			for (int i = 0; i < readers.length; ++i) {
				readers[i] = q.searchers.get(i).get().getIndexReader();
			}
			// The sub-readers are not closed with the MultiReader; they stay with the searchers
			// that the results own.
			MultiReader reader = new MultiReader(readers, false);
			results.reader = reader;
			Opened opened = new Opened(results, reader, readers, indexFactory.createIndexSearcher(reader, q.multiThreadSearch));
			Query query = prepareQuery(q);
			results.topDocs = finder.find(opened, query);
			// Stored fields and fragments are not read here, only when the results are enumerated.
			results.results = new FoundDocs(opened, q, query, results.topDocs.scoreDocs);
			found = true;
			return results;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			// Checked and unchecked failures both reach this point, so a failed search never
			// leaves the searchers held open.
			if (!found) {
				results.close();
			}
		}
	}

	protected Query prepareQuery(SearchEngineQuery q)
	{
		// limitSpanNear changes the pattern wrappers of this query in place, so the query of q
		// itself carries the limits afterwards.
		Query query = q.query;
		SpanNearQueryLimits limits = cfg.spanNearQueryLimits;
		if (q.useSpanNearQueryLimits && limits != null) {
			// The walk starts without a rewrite. Pattern wrappers outside any near query keep
			// their own rewrite method; only those under a near query are changed.
			limitSpanNear(query, null, limits);
		}
		return query;
	}

	/**
	 * Gives the patterns of each near query (with the near queries nested in it) one shared
	 * rewrite that keeps the limits.
	 */
	protected void limitSpanNear(Query query, @Nullable LimitedSpanRewrite rewrite, SpanNearQueryLimits limits)
	{
		if (query instanceof BooleanQuery) {
			for (BooleanClause clause : ((BooleanQuery) query).clauses()) {
				limitSpanNear(clause.getQuery(), rewrite, limits);
			}
		} else if (query instanceof BoostQuery) {
			limitSpanNear(((BoostQuery) query).getQuery(), rewrite, limits);
		} else if (query instanceof ConstantScoreQuery) {
			limitSpanNear(((ConstantScoreQuery) query).getQuery(), rewrite, limits);
		} else if (query instanceof DisjunctionMaxQuery) {
			for (Query disjunct : ((DisjunctionMaxQuery) query).getDisjuncts()) {
				limitSpanNear(disjunct, rewrite, limits);
			}
		} else if (query instanceof SpanNearQuery) {
			// The outermost near query creates the rewrite. Near queries nested in it reuse that
			// rewrite, so all patterns under one top-level near query share one term budget.
			LimitedSpanRewrite nearRewrite = rewrite != null ? rewrite : new LimitedSpanRewrite(limits);
			for (SpanQuery clause : ((SpanNearQuery) query).getClauses()) {
				limitSpanNear(clause, nearRewrite, limits);
			}
		} else if (query instanceof SpanOrQuery) {
			for (SpanQuery clause : ((SpanOrQuery) query).getClauses()) {
				limitSpanNear(clause, rewrite, limits);
			}
		} else if (query instanceof SpanBoostQuery) {
			limitSpanNear(((SpanBoostQuery) query).getQuery(), rewrite, limits);
		} else if (query instanceof SpanNotQuery) {
			limitSpanNear(((SpanNotQuery) query).getInclude(), rewrite, limits);
			// Patterns on both sides of a not-query share the enclosing near query's budget.
			limitSpanNear(((SpanNotQuery) query).getExclude(), rewrite, limits);
		} else if (query instanceof SpanPositionCheckQuery) {
			limitSpanNear(((SpanPositionCheckQuery) query).getMatch(), rewrite, limits);
		} else if (query instanceof SpanMultiTermQueryWrapper && rewrite != null) {
			((SpanMultiTermQueryWrapper<?>) query).setRewriteMethod(rewrite);
		}
	}

	/**
	 * Milliseconds since the epoch, 0 for no limit.
	 */
	protected static long deadlineOf(@Nullable Duration timeout)
	{
		// A missing, zero or negative timeout means no limit, which search recognizes by the 0.
		if (timeout == null || timeout.toMillis() <= 0) {
			return 0;
		}
		// For example, a 5000 ms timeout gives a deadline 5000 ms after this call.
		return System.currentTimeMillis() + timeout.toMillis();
	}

	// -- reading found documents --

	protected FoundDoc readFoundDoc(Opened opened, SearchEngineQuery q, Query query, ScoreDoc hit) throws IOException
	{
		FoundDoc found = new FoundDoc();
		// With readers of 10, 5 and 7 documents, starts is 0, 10, 15, so global hit 12 falls in
		// reader 1 as local document 2.
		found.readerIndex = opened.readerIndexOf(hit.doc);
		found.docNum = hit.doc - opened.starts[found.readerIndex];
		found.docScore = hit.score;

		FragmentConfig longFrag = q.longFragments ? cfg.longFrag : null;
		FragmentConfig shortFrag = q.shortFragments ? cfg.shortFrag : null;
		Set<String> toLoad = fieldsToLoad(q);
		Set<String> toRead = null;
		if (toLoad != null) {
			// The title, content and fragment fields are read when they are needed, but only the
			// requested fields are put into found.doc.
			toRead = new HashSet<>(toLoad);
			if (q.getTitles) {
				toRead.add(cfg.titleField);
				toRead.add(cfg.contentField);
			}
			if (shortFrag != null) {
				toRead.add(fragmentField(shortFrag));
			}
			if (longFrag != null) {
				toRead.add(fragmentField(longFrag));
			}
		}
		// A null toRead loads every stored field, and found.doc then keeps all of them.
		Document doc = toRead == null ? opened.searcher.doc(hit.doc) : opened.searcher.doc(hit.doc, toRead);

		found.doc = new PreloadFields();
		for (IndexableField field : doc.getFields()) {
			if (toLoad == null || toLoad.contains(field.name())) {
				// putIfAbsent keeps the first value of a field that has several values.
				found.doc.putIfAbsent(field.name(), field);
			}
		}
		if (q.getTitles) {
			found.title = doc.get(cfg.titleField);
			// A title that is missing or only whitespace is replaced by a generated one built from
			// the content field.
			if (found.title == null || found.title.trim().isEmpty()) {
				found.generatedTitle = generateTitle(joinValues(doc, cfg.contentField));
			}
		}
		if (shortFrag != null) {
			found.shortFragments = makeFragments(opened, q, query, hit.doc, doc, shortFrag);
		}
		if (longFrag != null) {
			found.longFragments = makeFragments(opened, q, query, hit.doc, doc, longFrag);
		}
		return found;
	}

	@ReturnNull
	protected Set<String> fieldsToLoad(SearchEngineQuery q)
	{
		if (q.fieldsToLoad == null) {
			return null;
		}
		Set<String> names = new HashSet<>();
		for (String name : q.fieldsToLoad) {
			names.add(name);
		}
		return names;
	}

	protected String fragmentField(FragmentConfig frag)
	{
		return frag.fieldName != null ? frag.fieldName : cfg.contentField;
	}

	/**
	 * The best fragments of the field text, best first. Texts of several values are joined by a
	 * space, which keeps the offsets of the term vectors (the analyzer offset gap is 1).
	 */
	protected String[] makeFragments(Opened opened, SearchEngineQuery q, Query query, int docId, Document doc,
		FragmentConfig frag) throws IOException
	{
		String field = fragmentField(frag);
		String text = joinValues(doc, field);
		if (text == null || text.isEmpty()) {
			return new String[0];
		}
		Analyzer analyzer = q.highlightAnalyzer != null ? q.highlightAnalyzer
			: indexFactory.getAnalyzers().getDefaultAnalyzer(AnalyzePurpose.Indexing);
		// At least one fragment is always asked for, even when the config says 0 or less.
		int maxFragments = Math.max(1, frag.maxNumFragments);
		Highlighter highlighter = tools.createHighlighter(query, field, frag, q.simpleFragments);
		// The analyze limit is raised to at least the text length, so terms near the end of a long
		// text can still be highlighted.
		highlighter.setMaxDocCharsToAnalyze(Math.max(Highlighter.DEFAULT_MAX_CHARS_TO_ANALYZE, text.length()));
		Fields vectors = opened.reader.getTermVectors(docId);
		try {
			// TokenSources takes tokens from the document's term vectors when they fit and
			// otherwise analyzes the text; -1 sets no limit on start offsets.
			TokenStream tokens = TokenSources.getTokenStream(field, vectors, text, analyzer, -1);
			return highlighter.getBestFragments(tokens, text, maxFragments);
		} catch (InvalidTokenOffsetsException e) {
			// term vectors that do not fit the stored text: analyze the text again
			try {
				// This fallback analyzes the stored text again, so its offsets match the text that
				// is cut into fragments.
				return highlighter.getBestFragments(analyzer, field, text, maxFragments);
			} catch (InvalidTokenOffsetsException again) {
				throw new IllegalStateException("Can not highlight the field '" + field + "'", again);
			}
		}
	}

	@ReturnNull
	protected static String joinValues(Document doc, String field)
	{
		if (field == null) {
			return null;
		}
		// A field the document lacks gives an empty array, so joinValues returns null.
		String[] values = doc.getValues(field);
		if (values.length == 0) {
			return null;
		}
		return values.length == 1 ? values[0] : String.join(" ", values);
	}

	/**
	 * The beginning of the content up to the short fragment size, cut after a whole word.
	 */
	@ReturnNull
	protected String generateTitle(@Nullable String content)
	{
		if (content == null) {
			return null;
		}
		// Runs of whitespace, line breaks included, become single spaces before the length is
		// measured.
		String text = content.trim().replaceAll("\\s+", " ");
		if (text.isEmpty()) {
			return null;
		}
		int max = Math.max(1, cfg.shortFrag.fragmentSize);
		if (text.length() <= max) {
			return text;
		}
		// The cut is made at the last space at or before max. For "alpha beta gamma" with max 12,
		// the space at index 10 gives "alpha beta". With no such space, the text is cut hard at
		// max.
		int end = text.lastIndexOf(' ', max);
		return text.substring(0, end > 0 ? end : max);
	}

	@FunctionalInterface
	protected interface Finder
	{
		TopDocs find(Opened opened, Query query) throws IOException;
	}

	/**
	 * What a search holds open: the results own the searchers and the reader over them.
	 */
	protected static class Opened
	{
		public final SearchResults results;
		public final MultiReader reader;
		public final IndexReader[] readers;
		public final IndexSearcher searcher;
		/** The first document number of each reader. */
		public final int[] starts;

		public Opened(SearchResults results, MultiReader reader, IndexReader[] readers, IndexSearcher searcher)
		{
			this.results = results;
			this.reader = reader;
			this.readers = readers;
			this.searcher = searcher;
			this.starts = new int[readers.length];
			int start = 0;
			for (int i = 0; i < readers.length; ++i) {
				// Document numbers of each reader follow those of the readers before it, matching
				// how the MultiReader numbers its documents.
				starts[i] = start;
				start += readers[i].maxDoc();
			}
		}

		public int readerIndexOf(int doc)
		{
			// This is a binary search over starts for the last start that is not above doc.
			return ReaderUtil.subIndex(doc, starts);
		}

		/**
		 * -1 when there is no such reader, document or it is deleted.
		 */
		public int toGlobalDoc(int iReader, int docNum)
		{
			// The number must lie inside the reader's own range, so it cannot spill into the next
			// reader.
			if (iReader < 0 || iReader >= readers.length || docNum < 0 || docNum >= readers[iReader].maxDoc()) {
				return -1;
			}
			int doc = starts[iReader] + docNum;
			// Deletions are kept per leaf, so the leaf holding the global number is found and the
			// number is made relative to that leaf's docBase.
			LeafReaderContext leaf = reader.leaves().get(ReaderUtil.subIndex(doc, reader.leaves()));
			// A null liveDocs means the leaf has no deletions.
			if (leaf.reader().getLiveDocs() != null && !leaf.reader().getLiveDocs().get(doc - leaf.docBase)) {
				return -1;
			}
			return doc;
		}
	}

	/**
	 * Reads the found documents while enumerating.
	 */
	protected class FoundDocs implements Enumeration<FoundDoc>
	{
		protected final Opened opened;
		protected final SearchEngineQuery q;
		protected final Query query;
		protected final ScoreDoc[] hits;
		protected int next = 0;

		public FoundDocs(Opened opened, SearchEngineQuery q, Query query, ScoreDoc[] hits)
		{
			this.opened = opened;
			this.q = q;
			this.query = query;
			this.hits = hits;
		}

		@Override
		public boolean hasMoreElements()
		{
			return next < hits.length;
		}

		@Override
		public FoundDoc nextElement()
		{
			if (next >= hits.length) {
				throw new NoSuchElementException();
			}
			try {
				// next moves on before the document is read, so a hit whose read fails is skipped
				// by the next call.
				return readFoundDoc(opened, q, query, hits[next++]);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	/**
	 * Stops collecting when the deadline passes; the hits collected so far stay.
	 */
	protected static class TimeoutCollector extends FilterCollector
	{
		protected final long deadline;
		protected final AtomicBoolean exceeded;

		public TimeoutCollector(Collector in, long deadline, AtomicBoolean exceeded)
		{
			super(in);
			this.deadline = deadline;
			this.exceeded = exceeded;
		}

		@Override
		public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException
		{
			// The time is checked when each leaf starts. IndexSearcher treats
			// CollectionTerminatedException from here as the end of that leaf, and because the
			// flag stays set, every later leaf also stops at once.
			checkTime();
			return new FilterLeafCollector(super.getLeafCollector(context)) {
				int count = 0;

				@Override
				public void collect(int doc) throws IOException
				{
					// the clock is read every 256 hits
					if ((++count & 0xFF) == 0) {
						checkTime();
					}
					super.collect(doc);
				}
			};
		}

		protected void checkTime()
		{
			// Once the flag is set by any collector sharing it, every later check stops
			// collecting, even in a slice whose own clock check would still pass.
			if (exceeded.get() || System.currentTimeMillis() > deadline) {
				exceeded.set(true);
				throw new CollectionTerminatedException();
			}
		}
	}

	/**
	 * Expands the patterns of a near query into at most maxTotalTermsCount words together. A
	 * one-character prefix takes words up to maxTermLenForSingleCharPrefix long, a pattern with
	 * other stars lets each star stand for up to greedyPatternMaxLength characters. The count
	 * starts again with every rewrite of the near query (a new reader, or a pattern met again).
	 */
	protected static class LimitedSpanRewrite extends SpanMultiTermQueryWrapper.SpanRewriteMethod
	{
		protected final SpanNearQueryLimits limits;
		protected IndexReader roundReader;
		/**
		 * Identity, not equals, tells whether this exact pattern object has already been rewritten
		 * in the current round.
		 */
		protected final Set<MultiTermQuery> roundQueries = Collections.newSetFromMap(new IdentityHashMap<>());
		/**
		 * used counts the terms already handed out in this round, across all patterns of the near
		 * query.
		 */
		protected int used = 0;

		public LimitedSpanRewrite(SpanNearQueryLimits limits)
		{
			this.limits = limits;
		}

		/**
		 * Synchronized because one instance serves every pattern of a near query, and the slices
		 * of a search may rewrite them in parallel.
		 */
		@Override
		public synchronized SpanQuery rewrite(IndexReader reader, MultiTermQuery query) throws IOException
		{
			// A new round starts on a new reader, or when a pattern already seen is rewritten
			// again; the budget is then full once more.
			if (reader != roundReader || !roundQueries.add(query)) {
				roundReader = reader;
				roundQueries.clear();
				roundQueries.add(query);
				used = 0;
			}
			String field = query.getField();
			PatternInfo pattern = PatternInfo.of(query);
			Set<BytesRef> terms = new LinkedHashSet<>();
			// Each pattern gets what earlier patterns left. With a total of 100 and 60 terms taken
			// by the first pattern, the next one gets 40.
			int budget = Math.max(0, limits.maxTotalTermsCount - used);
			collect:
			for (LeafReaderContext ctx : reader.leaves()) {
				Terms leafTerms = ctx.reader().terms(field);
				if (leafTerms == null) {
					continue;
				}
				TermsEnum te = getTermsEnum(query, leafTerms, new AttributeSource());
				for (BytesRef term = te.next(); term != null; term = te.next()) {
					if (!accepts(pattern, term)) {
						continue;
					}
					// Once the budget is used up, collection stops at the first new term; terms
					// already taken from another leaf are not counted again.
					if (terms.size() >= budget && !terms.contains(term)) {
						break collect;
					}
					// The copy is needed because the terms enum may reuse the BytesRef it returns.
					terms.add(BytesRef.deepCopyOf(term));
				}
			}
			used += terms.size();
			SpanQuery[] clauses = new SpanQuery[terms.size()];
			int i = 0;
			for (BytesRef term : terms) {
				clauses[i++] = new SpanTermQuery(new Term(field, term));
			}
			// The terms keep leaf order and then enum order. With no accepted terms, the or-query
			// has no clauses.
			return new SpanOrQuery(clauses);
		}

		protected boolean accepts(PatternInfo pattern, BytesRef term)
		{
			// A limit of 0 turns this check off. With a limit of 5, "a*" accepts "apple" but not
			// "apples"; the length counts code points, not UTF-16 chars.
			if (pattern.singleCharPrefix && limits.maxTermLenForSingleCharPrefix > 0) {
				String text = term.utf8ToString();
				return text.codePointCount(0, text.length()) <= limits.maxTermLenForSingleCharPrefix;
			}
			if (pattern.greedyStars > 0 && limits.greedyPatternMaxLength > 0) {
				String text = term.utf8ToString();
				int starChars = text.codePointCount(0, text.length()) - pattern.fixedChars;
				// Each star may stand for up to the limit. For "a*b*" with a limit of 3,
				// fixedChars is 2 and two stars allow 6, so terms of up to 8 code points pass. The
				// long keeps the product from overflowing.
				return starChars <= (long) pattern.greedyStars * limits.greedyPatternMaxLength;
			}
			// A prefix longer than one character, and any other pattern kind, are limited only by
			// the term budget.
			return true;
		}
	}

	/**
	 * What the limits need to know of a pattern.
	 */
	protected static class PatternInfo
	{
		/** "a*": one character and a trailing star. */
		public boolean singleCharPrefix;
		/** Stars of a pattern that is not a plain prefix; 0 for a plain prefix. */
		public int greedyStars;
		/** Characters matched by the pattern apart from its stars. */
		public int fixedChars;

		public static PatternInfo of(MultiTermQuery query)
		{
			PatternInfo p = new PatternInfo();
			if (query instanceof PrefixQuery) {
				String prefix = ((PrefixQuery) query).getPrefix().text();
				// A plain prefix query is single-char only when the prefix is one code point;
				// longer prefixes leave every field at its default.
				p.singleCharPrefix = prefix.codePointCount(0, prefix.length()) == 1;
			} else if (query instanceof WildcardQuery) {
				String text = ((WildcardQuery) query).getTerm().text();
				int stars = 0;
				int fixed = 0;
				boolean trailingStar = false;
				for (int i = 0; i < text.length(); ) {
					int c = text.codePointAt(i);
					i += Character.charCount(c);
					// trailingStar is reset at each code point, so it ends true only when the last
					// code point is an unescaped star.
					trailingStar = false;
					// An escaped character counts as one literal character, and both code points
					// are consumed.
					if (c == WildcardQuery.WILDCARD_ESCAPE && i < text.length()) {
						i += Character.charCount(text.codePointAt(i));
						fixed++;
					} else if (c == WildcardQuery.WILDCARD_STRING) {
						stars++;
						trailingStar = true;
					} else {
						// a literal character or '?', both match one character
						fixed++;
					}
				}
				boolean hasQuestion = text.indexOf(WildcardQuery.WILDCARD_CHAR) >= 0;
				// "x*" with exactly one fixed character is a single-char prefix; "ab*" falls here
				// too, but leaves greedyStars at 0, so it is treated as a plain prefix.
				if (stars == 1 && trailingStar && !hasQuestion) {
					p.singleCharPrefix = fixed == 1;
				} else {
					// Stars anywhere else, several stars, or a '?' make the pattern greedy; for
					// example "*a" gives one greedy star and one fixed character.
					p.greedyStars = stars;
				}
				p.fixedChars = fixed;
			}
			return p;
		}
	}
}
