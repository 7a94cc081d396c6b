/*
 * Runs full-text searches and fragment lookups over a list of indices, and turns the engine's raw
 * hits into FtsFoundDoc results that are produced lazily. Both search and findFragments set the
 * thread locale from the query and take analyzers from the first index. They then build a
 * SearchEngineQuery through parseQuery: parse the user and scope texts, adjust the query, work out
 * which fields to load, and pick one searcher per index. After running the engine, they wrap the
 * raw results in an enumeration that maps each hit back to its index by reader position.
 * Closed-channel and already-closed failures surface as FtsIndexClosedException, and the instance
 * records timing figures that IFtsSearchTimings exposes.
 */
package com.e1c.fts.core;

import com.e1c.base.ISharedRef;
import com.e1c.base.Opt;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.convert.INeedTextConvert;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.core.Lazy;
import com.e1c.core.MayClose;
import com.e1c.core.SharedRef;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadSet;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.locale.LocaleTools;
import com.e1c.core.text.Str;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.exception.FtsIndexClosedException;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsFoundDoc;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.fts.api.search.IFtsNativeSearcher;
import com.e1c.fts.api.search.IFtsSearchTimings;
import com.e1c.fts.api.search.IFtsSearcher;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.index.EmptyIndex;
import com.e1c.lucene.query.IQueryParserProvider;
import com.e1c.lucene.query.QueryCollector;
import com.e1c.lucene.search.PreloadFields;
import com.e1c.lucene.search.SearchEngine;
import com.e1c.lucene.search.SearchEngineQuery;
import com.e1c.lucene.search.SearchResults;
import com.e1c.meta.OnlyUnits;
import com.e1c.meta.ReturnNull;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.AlreadyClosedException;

public class FtsSearcher
  implements
    IFtsSearcher,
    IFtsSearchTimings
{

  //----------------
  protected final FtsSearcherDependencies deps;
  protected final FtsSearcherConfig cfg;
  /**
   * Shared across calls and used only by getAttrsToLoad to collect the field names a parsed query
   * refers to.
   */
  protected final QueryCollector queryCollect = new QueryCollector();
  protected final SearchEngine searchEngine;
  protected final IQueryParserProvider parserProvider;

  /**
   * Holds the start time of the latest search, not its end; it is written without locking.
   */
  protected volatile long lastQueryTimePoint = 0;
  /**
   * The maximum is updated inside synchronized(this) so two threads cannot both read a smaller
   * value and overwrite a larger one; volatile lets readers see it without locking.
   */
  protected volatile long longestSearchTime = 0;

  /**
   * Built on first use, and only needed when an index has no searcher of its own.
   */
  protected Lazy<EmptyIndex> emptyIndex = new Lazy<>(EmptyIndex::new);

  //----------------
  public FtsSearcher(SearchEngine searchEngine, IQueryParserProvider parserProvider, FtsSearcherConfig cfg,
      FtsSearcherDependencies deps)
  {
    this.parserProvider = parserProvider;
    this.cfg = Objects.requireNonNull(cfg);
    this.deps = Objects.requireNonNull(deps);
    this.searchEngine = Objects.requireNonNull(searchEngine);
  }

  //----------------
  protected void setThreadLocale(FtsBaseSearchQuery query) {
    // A locale string wins over the language code; if both are empty, the thread locale is left as
    // it was.
    if (Str.isNotEmpty(query.locale)) {
      LocaleTools.setThreadLocale(LocaleTools.findLocale(query.locale));
    } else if (!query.language.isEmpty()) {
      LocaleTools.setThreadLocale(LocaleTools.findLocale(query.language.code));
    }
  }

  @Override
  public FtsResults search(FtsSearchQuery searchQuery, IReadList<IFtsIndex> indices)  {
    // Taken before parsing, so the reported wait time covers locale setup, parsing, adjustment and
    // searcher selection.
    long startWait = System.currentTimeMillis();
    // Null or empty index lists return an empty, non-streamed result before any locale is set.
    if (indices == null || indices.knownSize() == 0) {
      return Units.emptyResults(searchQuery);
    }
    setThreadLocale(searchQuery);
    var idx = indices.first();
    // The first index must implement IFtsNativeSearcher, and its analyzer map serves all indices
    // in the list.
    var nativeSearcher = (IFtsNativeSearcher)idx;

    var analyzers = (IAnalyzerMap) nativeSearcher.getAnalyzerMap();
    SearchEngineQuery seQuery = parseQuery(analyzers, searchQuery, indices);
    // Null means both query texts were empty or the adjuster rejected the query.
    if (seQuery == null) {
      return Units.emptyResults(searchQuery);
    }
    long startSearch = System.currentTimeMillis();
    SearchResults rawResults;
    try {
      rawResults = searchEngine.search(seQuery);
    } catch (Exception ex) {
      // Wrappers are stripped first so the checks below see the underlying cause.
      ex = ErrorTools.unwrapDeep(ex);
      if (ex instanceof ClosedChannelException || ex instanceof AlreadyClosedException) {
        throw new FtsIndexClosedException(Opt.none(), ex);
      }
      // An IOException counts as a closed index only when a ClosedChannelException is somewhere in
      // its cause chain; anything else goes through smartWrap.
      if (ex instanceof IOException && ErrorTools.hasCauseOfType(ex, ClosedChannelException.class)) {
        throw new FtsIndexClosedException(Opt.none(), ex);
      }
      throw ErrorTools.smartWrap(ex);
    }

    //----------------
    FtsResults results = new FtsResults();
    results.scopeQuery = searchQuery.scopeQuery;
    results.userQuery = searchQuery.userQuery;
    results.skip = searchQuery.skip;
    results.take = searchQuery.take;
    results.total = rawResults.topDocs.totalHits;
    results.streamed = true;
    results.timeExceeded = rawResults.timeExceeded;
    // An overflow limit of zero or less turns this off; with a limit of 1000 and 1500 hits,
    // overflow is true.
    results.overflow = searchQuery.overflow > 0 && results.total > searchQuery.overflow;
    results.searchTimeMillis = System.currentTimeMillis() - startSearch;
    results.waitTimeMillis = startSearch - startWait;
    lastQueryTimePoint = startSearch;
    synchronized (this) {
      if (results.searchTimeMillis > longestSearchTime) {
        longestSearchTime = results.searchTimeMillis;
      }
    }
    // On overflow no enumeration takes ownership of the raw results, so they must be closed here;
    // otherwise the enumeration closes them.
    if (results.overflow) {
      // nothing to show, and should close now
      rawResults.close();
      results.docs = En.empty();
    } else {
      results.docs = getFoundDocsWithFragments(searchEngine, indices, rawResults);
    }
    return results;
  }


  @Override
  public FtsResults findFragments(FtsFragmentsQuery fragsQuery, IReadList<IFtsIndex> indices) {
    // This starts as a timestamp and is turned into an elapsed time once the query is built; this
    // method reports a search time of zero.
    long waitTime = System.currentTimeMillis();
    if (indices == null || indices.knownSize() == 0) {
      return Units.emptyResults(fragsQuery);
    }
    setThreadLocale(fragsQuery);
    var idx = indices.first();
    var nativeSearcher = (IFtsNativeSearcher)idx;

    var analyzers = (IAnalyzerMap) nativeSearcher.getAnalyzerMap();
    // Because fragsQuery has the static type FtsFragmentsQuery, the base parseQuery overload runs,
    // keeping the default take of 100 and the configured timeout.
    SearchEngineQuery seQuery = parseQuery(analyzers, fragsQuery, indices);
    if (seQuery == null) {
      return Units.emptyResults(fragsQuery);
    }
    //----------------
    waitTime = System.currentTimeMillis() - waitTime;

    //----------------
    SearchResults rawResults;
    try {
      // The search is restricted to the document numbers named in the query.
      rawResults = searchEngine.findFragments(seQuery, fragsQuery.docNums);
    } catch (Exception ex) {
      ex = ErrorTools.unwrapDeep(ex);
      if (ex instanceof ClosedChannelException || ex instanceof AlreadyClosedException) {
        throw new FtsIndexClosedException(Opt.none(), ex);
      }
      if (ex instanceof IOException && ErrorTools.hasCauseOfType(ex, ClosedChannelException.class)) {
        throw new FtsIndexClosedException(Opt.none(), ex);
      }
      throw ErrorTools.smartWrap(ex);
    }

    //----------------
    FtsResults results = new FtsResults();
    results.scopeQuery = fragsQuery.scopeQuery;
    results.userQuery = fragsQuery.userQuery;
    results.skip = 0;
    // The take equals the number of requested document numbers, and skip is always 0.
    results.take = fragsQuery.docNums.knownSize();
    results.total = rawResults.topDocs.totalHits;
    results.streamed = true;
    results.timeExceeded = rawResults.timeExceeded;
    results.overflow = false;
    results.docs = getFoundDocsWithFragments(searchEngine, indices,  rawResults);
    results.searchTimeMillis = 0;
    results.waitTimeMillis = waitTime;
    return results;
  }

  /**
   * The returned enumeration owns rawResults; the caller must close it, which releases the results
   * and removes the thread locale set earlier. On any failure in either method it closes itself
   * before rethrowing, and a ClosedByInterruptException anywhere in the chain becomes
   * FtsIndexClosedException.
   */
  protected CloseableEnumeration<FtsFoundDoc> getFoundDocsWithFragments(
      SearchEngine searchEngine, IReadList<IFtsIndex> indices, SearchResults rawResults)
  {
    return new CloseableEnumeration<>() {
      SearchResults res = rawResults;
      @Override
      public boolean hasMoreElements() {
        try {
          return res.results.hasMoreElements();
        } catch (AlreadyClosedException e) {
          MayClose.closeOne(e, this);
          throw new FtsIndexClosedException(Opt.none(), e);
        } catch (Throwable e) {
          MayClose.closeOne(e, this);
          if (ErrorTools.hasInstanceOfType(e, ClosedByInterruptException.class)) {
            throw new FtsIndexClosedException(Opt.none(), e);
          }
          throw e;
        }
      }

      @Override
      public FtsFoundDoc nextElement() {
        try {
          var item = res.results.nextElement();
          // readerIndex is a position in indices, matching the order in which selectSearchers
          // built the searchers.
          var idx = indices.get(item.readerIndex);
          var doc = new FtsFoundDoc();
          doc.indexName = idx.getIndexName();
          doc.shortFragment = searchEngine.concatShortFragments(item.shortFragments);
          doc.longFragment = searchEngine.concatLongFragments(item.longFragments);
          doc.score = item.docScore;
          doc.path = getPath(item.doc);
          doc.title = item.title;
          doc.generatedTitle = item.generatedTitle;
          // The attributes are decoded against the schemas of the index the hit came from.
          doc.attrs = convertAttrs(item.doc, idx.getSchemas());
          doc.iReader = item.readerIndex;
          doc.docNum = item.docNum;
          return doc;
        } catch (AlreadyClosedException e) {
          MayClose.closeOne(e, this);
          throw new FtsIndexClosedException(Opt.none(), e);
        } catch (Throwable e) {
          MayClose.closeOne(e, this);
          if (ErrorTools.hasInstanceOfType(e, ClosedByInterruptException.class)) {
            throw new FtsIndexClosedException(Opt.none(), e);
          }
          throw e;
        }

      }
      @Override
      public void close() {
        res.close();
        LocaleTools.removeThreadLocale();
      }};
  }

  /**
   * Returns null when both query texts are empty or when the adjuster returns null. With both
   * texts present, the user query supplies the score and the scope query only filters the matches.
   */
  @ReturnNull
  protected SearchEngineQuery parseQuery(IAnalyzerMap analyzers, FtsBaseSearchQuery query,
      IReadList<IFtsIndex> indices)
  {
    // TODO: support multiple analyzers
    var queryAnalyzer = analyzers.getDefaultAnalyzer(AnalyzePurpose.StemQuery);
    // Parsing uses the StemQuery analyzer, while highlighting of fragments uses the Indexing
    // analyzer.
    var highlightAnalyzer = analyzers.getDefaultAnalyzer(AnalyzePurpose.Indexing);

    Query rawQuery = null;
    var parser = parserProvider.getQueryParser(queryAnalyzer);
    // An empty text is not parsed and gives null, which counts as absent below.
    var qUser = Str.isEmpty(query.userQuery) ? null : parser.parseQuery(query.userQuery);
    var qScope = Str.isEmpty(query.scopeQuery) ? null : parser.parseQuery(query.scopeQuery);

    if (qUser != null && qScope != null) {
      // FILTER wraps query in ConstantScoreQuery internally, EMPTY SCORE
      rawQuery = new BooleanQuery.Builder()
          .add(qUser.resultQuery, BooleanClause.Occur.MUST)
          .add(qScope.resultQuery, BooleanClause.Occur.FILTER)
          .build();
    } else if (qUser != null) {
      rawQuery = qUser.resultQuery;
    } else if (qScope != null) {
      rawQuery = qScope.resultQuery;
    }

    if (rawQuery == null) {
      return null; //TODO: supply reason. GenericException
    }

    //----------------
    var queryAdjuster = deps.queryAdjusterFactory
        .get()
        .createQueryAdjuster(indices);
    // Only the adjusted query is run, but the fields to load below are collected from the
    // unadjusted one.
    var adjustedQuery = queryAdjuster.adjustQuery(rawQuery);
    if (adjustedQuery == null) {
      return null; // TODO: provide a reason
    }

    //--
    var skipLoadAttrs = skipLoadAttrs(query);
    final Set<String> loadAttrs = getAttrsToLoad(rawQuery, skipLoadAttrs, query.attrs, indices);

    // convert fields
    IReadSet<String> loadFields = attrsToFields(loadAttrs, indices);

    //----------------
    var result = new SearchEngineQuery();
    result.query = adjustedQuery;
    result.fieldsToLoad = loadFields;
    // These are defaults; the FtsSearchQuery overload replaces skip, take and timeout.
    result.nSkip = 0;
    result.nTake = 100; // default
    result.shortFragments = query.shortFragments;
    result.longFragments = query.longFragments;

    result.searchTimeout = cfg.searchEngineCfg.searchTimeout;
    result.highlightAnalyzer = highlightAnalyzer;
    result.after = null;
    result.searchers = selectSearchers(indices);
    // Titles are requested only together with fragments, which matches skipLoadAttrs dropping the
    // title field otherwise.
    result.getTitles = query.shortFragments || query.longFragments;

    // Only the user query's easterEgg value is applied; any from the scope query is ignored.
    if (qUser != null && qUser.easterEgg != null) {
      tuneQuery(result, qUser.easterEgg);
    }
    return result;
  }

  /**
   * Values longer than 3 characters are split on spaces and each piece is handled again, but only
   * if the split gives more than one piece. Shorter values are compared with the three exact
   * tokens, and each match switches one engine flag.
   */
  protected void tuneQuery(SearchEngineQuery query, String easterEgg) {
    if (easterEgg.length() > 3) {
      // list of parameters
      List<String> eggs = Str.split(easterEgg, ' ');
      if (eggs.size() > 1) {
        tuneQuery(query, eggs);
      }
      return;
    }
    if (easterEgg.equals("..")) {
      query.simpleFragments = false;
    }
    if (easterEgg.equals("...")) {
      query.useSpanNearQueryLimits = false;
    }
    if (easterEgg.equals(".!.")) {
      query.multiThreadSearch = true;
    }
  }

  protected void tuneQuery(SearchEngineQuery query, List<String> easterEggs) {
    for (var s : easterEggs) {
      tuneQuery(query, s);
    }

  }
  //----------------
  protected LineList<String> skipLoadAttrs(FtsBaseSearchQuery query) {
    LineList<String> attrs = new LineList<>();
    attrs.add(cfg.searchEngineCfg.contentField);
    if (!query.shortFragments && !query.longFragments) {
      attrs.add(cfg.searchEngineCfg.titleField);
    }
    return attrs;
  }

  /**
   * In search the static type is FtsSearchQuery, so this overload is chosen; the cast below forces
   * the base overload so this method does not call itself.
   */
  @ReturnNull
  protected SearchEngineQuery parseQuery(IAnalyzerMap analyzers, FtsSearchQuery query,
      IReadList<IFtsIndex> indices)
  {
    SearchEngineQuery result = parseQuery(analyzers, (FtsBaseSearchQuery) query, indices);
    if (result == null) {
      return null;
    }
    result.nSkip = query.skip;
    result.nTake = query.take;
    result.searchTimeout = query.searchTimeout;
    return result;
  }

  /**
   * Adds one entry per index in list order, so positions line up with readerIndex. An index
   * without a searcher gets a searcher over the empty index wrapped in SharedRef. If anything
   * throws, every reference already added is closed before rethrowing.
   */
  protected LineList<ISharedRef<IndexSearcher>> selectSearchers(IReadList<IFtsIndex> indices) {
    var list = new LineList<ISharedRef<IndexSearcher>>(indices.knownSize());
    //not closing searchers here, list will be closed.
    try {
      for (int i = 0; i < indices.knownSize(); ++i) {
        var index = indices.get(i);
        var searcher = ((IFtsNativeSearcher)index).getSearcher();
        if (searcher != null) {
          list.add((ISharedRef)searcher);
        } else {
          list.add(new SharedRef<>(emptyIndex.get().newSearcher()));
        }
      }
      return list;
    } catch (Throwable e) {
      MayClose.closeAll(e, list);
      throw e;
    }
  }

  protected String getPath(Map<String, IndexableField> preloadFields) {
    // Missing path fields give an empty string, not null.
    var field = preloadFields.get(FtsAttrId.makeFullName("path", FtsType.Text));
    if (field != null) {
      return field.stringValue();
    }
    return "";
  }

  /**
   * Picks the schema named by the stored _ver value, or the last schema when _ver is absent. The
   * map is keyed by schema attribute id and holds values converted to text. Entries that are not
   * Field instances, or that the schema lacks or does not store, are skipped.
   */
  protected Map<String, String> convertAttrs(PreloadFields preloadFields,
      IFtsIndexSchemas idxSchemas)
  {
    Map<String, String> map = new HashMap<>(preloadFields.size());
    var schemaVersion = Units.getSchemaVersion(preloadFields);
    var schema = schemaVersion != null ?
        idxSchemas.getSchema(schemaVersion.intValue()) : idxSchemas.getLastSchema();
    var converters = deps.fieldToAttrConverters.get();
    for (var kv : preloadFields.entrySet()) {
      String fieldName = kv.getKey();
      var iField = kv.getValue();

      // only own attributes
      if (!(iField instanceof org.apache.lucene.document.Field)) {
        continue;
      }

      var field = (Field) iField;
      // The stored field name is parsed back into an attribute id to look it up in the schema.
      FtsAttrId attrId = FtsAttrId.parse(fieldName);
      var fieldInfo = schema.getAttrs().get(attrId.id);

      if (fieldInfo == null || !fieldInfo.isStored()) {
        continue;
      }
      var fieldToAttr = converters.getConverter(fieldInfo.getType());
      var originalAttr = fieldToAttr.convert(field);
      // attr value -> text
      var textValue = Units.convertAttrValueToText(deps.textConverters.get(), originalAttr.value);

      map.put(fieldInfo.getId(), textValue);
    }
    return map;
  }

  //----------------
  public IReadSet<String> attrsToFields(Set<String> attrsToLoad, IReadList<IFtsIndex> indices) {
    // A converters finder is created for each call from the current index list.
    var converter = deps.convertersFinderFactory
        .get()
        .createConvertersFinder(indices);

    var luceneFields = converter.attrsToFields(En.fromIter(attrsToLoad));
    // The HashSet removes duplicate field names produced by different attributes.
    return ReadSet.of(new HashSet<>(luceneFields));
  }

  /**
   * Adds the query's own fields, the unique-key attributes, _ver, the title field and the user's
   * attributes, then removes the skip list. Because removal comes last, the skip list wins: a
   * title requested by the user is still dropped when no fragments were asked for.
   */
  public Set<String> getAttrsToLoad(Query rawQuery, List<String> skipLoadAttrs, IReadList<String> userAttrs,
      IReadList<IFtsIndex> indices)
  {
    // getUniqueKeyAttrs adds to this set in place and returns it.
    Set<String> queryAttrs = queryCollect.getFields(rawQuery);
    Set<String> loadAttrs = Units.getUniqueKeyAttrs(queryAttrs, indices);
    // _ver is always loaded so that convertAttrs can choose the matching schema version.
    loadAttrs.add("_ver");

    loadAttrs.add(cfg.searchEngineCfg.titleField);
    loadAttrs = En.addAll(loadAttrs, userAttrs);
    loadAttrs.removeAll(skipLoadAttrs);
    return loadAttrs;
  }

  @Override
  public long lastQueryTimePoint() {
    return lastQueryTimePoint;
  }

  public long longestSearchTime() {
    return longestSearchTime;
  }

  @OnlyUnits
  public static class Units {

    /**
     * Adds to attrs in place, with each unique-key attribute id from every index's last schema. It
     * returns as soon as an index has no schema, so indices after that one add nothing.
     */
    public static Set<String> getUniqueKeyAttrs(Set<String> attrs, IReadList<IFtsIndex> indices) {

      final int size = indices.knownSize();
      for (int i = 0; i < size; i++) {
        // use only last schema
        IFtsIndex idx = indices.get(i);

        IFtsDocSchema schema = idx.getSchemas().getLastSchema();

        if (schema == null) {
          return attrs; //TODO: maybe RLS or DataSep will help here
        }

        for (var kv: schema.getAttrs().entrySet()) {
          if (kv.getValue().isUniqueKey()) {
            attrs.add(kv.getKey());
          }
        }
      }
      return attrs;
    }

    /**
     * Returns the numeric value of _ver, or null when the document has no such field.
     */
    public static Number getSchemaVersion(Document doc) {
      var field = doc.getField("_ver");
      if (field == null) {
        return null;
      } else {
        return field.numericValue();
      }
    }

    public static Number getSchemaVersion(Map<String, IndexableField> preloadFields) {
      var field = preloadFields.get("_ver");
      if (field == null) {
        return null;
      } else {
        return field.numericValue();
      }
    }

    /**
     * The converter is looked up by the value's runtime class; a null value fails at getClass, and
     * every exception here is rethrown as a runtime exception.
     */
    public static String convertAttrValueToText(INeedTextConvert textConverters, Object attrValue) {
      try {
        IDirectConvert<Object, String> converter = (IDirectConvert) textConverters.toText(attrValue.getClass());
        return converter.convert(attrValue);
      } catch (Exception e) {
        throw ErrorWrap.toRuntimeException(e);
      }
    }

    /**
     * Empty results are marked non-streamed with a total of 0, and their timing fields are left
     * unset.
     */
    public static FtsResults emptyResults(FtsSearchQuery searchQuery) {
      FtsResults em = new FtsResults();
      //TODO: search time etc.
      em.userQuery = searchQuery.userQuery;
      em.scopeQuery = searchQuery.scopeQuery;
      em.skip = searchQuery.skip;
      em.take = searchQuery.take;
      em.docs = En.empty();
      em.streamed = false;
      em.total = 0;
      return em;
    }

    public static FtsResults emptyResults(FtsFragmentsQuery fragQuery) {
      FtsResults em = new FtsResults();
      //TODO: search time etc.
      em.userQuery = fragQuery.userQuery;
      em.scopeQuery = fragQuery.scopeQuery;
      em.skip = 0;
      em.take = fragQuery.docNums.knownSize();
      em.docs = En.empty();
      em.streamed = false;
      em.total = 0;
      return em;
    }
  }

}
