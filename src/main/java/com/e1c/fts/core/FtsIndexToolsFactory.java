/*
 * Creates the helpers an index works with, from Lucene index engines and schema registries to
 * document caches, docset adjusters, term readers and key query builders. It keeps only the Lucene
 * index factory and the root dependencies. The text and value converters are read from those
 * dependencies on each call that needs them.
 */
package com.e1c.fts.core;

import com.e1c.base.convert.INeedTextConvert;
import com.e1c.fts.api.convert.IFtsDocsetAdjuster;
import com.e1c.fts.api.convert.IFtsDocumentCache;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.exception.FtsObjectNotInitializedException;
import com.e1c.fts.api.storage.IFtsIndexStorage;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.fts.convert.FtsDocsetAdjuster;
import com.e1c.fts.convert.FtsDocumentCache;
import com.e1c.fts.convert.LuceneKeyQueryBuilder;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.index.IndexEngine;
import com.e1c.lucene.text.TermReader;
import com.e1c.meta.Immutable;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

import java.util.Objects;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;

@Threadsafe
@IsFactory
@Immutable
public class FtsIndexToolsFactory
{
    
    protected final FtsRootDependencies deps;
    protected final ILuceneIndexFactory luceneIndexFactory;
    
    
    /**
     * deps must not be null. luceneIndexFactory is not checked, but createIndexEngine and
     * createTermReader rely on it.
     */
    public FtsIndexToolsFactory(ILuceneIndexFactory luceneIndexFactory, FtsRootDependencies deps)
    {
        this.luceneIndexFactory = luceneIndexFactory;
        this.deps = Objects.requireNonNull(deps);
    }
    
    /**
     * The shorter overloads pass null for the warning events and then for the logger, and all of
     * them end in the four-argument form.
     */
    public IndexEngine createIndexEngine(String indexFolderPath, FtsIndexConfig config)
    {
        return createIndexEngine(indexFolderPath, config, null);
    }
    
    public IndexEngine createIndexEngine(String indexFolderPath, FtsIndexConfig config,
        IndexEngine.WarningEvents events)
    {
        return createIndexEngine(indexFolderPath, config, events, null);
    }
    
    public IndexEngine createIndexEngine(String indexFolderPath, FtsIndexConfig config,
        IndexEngine.WarningEvents events, @Nullable Logger log)
    {
        // Of the config, only indexEngineCfg reaches the engine.
        return new IndexEngine(indexFolderPath, config.indexEngineCfg, luceneIndexFactory, events, log);
    }
    
    /**
     * Schemas tied to the storage's schema storage: loaded in the FtsIndexSchemas constructor and
     * saved on each registration.
     */
    public IFtsIndexSchemas createPersistentSchemas(IFtsIndexStorage storage)
    {
        return new FtsIndexSchemas(storage.getIndexName(), storage.getSchemaStorage());
    }

    public IFtsIndexSchemas createInMemorySchemas(String indexName)
    {
        // Null storage gives a schema set that lives only in memory, the only kind whose
        // removeSchema does not throw.
        return new FtsIndexSchemas(indexName, null);
    }
    
    public IFtsDocumentCache createDocumentCache(FtsIndexConfig config)
    {
        return new FtsDocumentCache(config.maxDocCacheSize);
    }
    
    /**
     * The index's schemas must already be set up, or FtsObjectNotInitializedException is thrown
     * naming IFtsIndex#getSchemas(). The adjuster also gets a new in-memory schema set for the
     * same index name, the index's document cache and the current text converters.
     */
    public IFtsDocsetAdjuster createDocsetAdjuster(IFtsIndex index)
    {
        IFtsIndexSchemas schema = index.getSchemas();
        if (schema == null)
            throw new FtsObjectNotInitializedException(index.getClass(), "IFtsIndex#getSchemas()");
        IFtsIndexSchemas inMemorySchemas = createInMemorySchemas(index.getIndexName());
        IFtsDocumentCache docsCache = index.getDocumentCache();
        INeedTextConvert converters = deps.textConverters.get();
        return new FtsDocsetAdjuster(schema, inMemorySchemas, docsCache, converters);
    }
    
    public ITermReader createTermReader(AnalyzePurpose purpose)
    {
        // Takes the analyzers from the Lucene index factory and uses the default one for the given
        // purpose.
        IAnalyzerMap analyzerMap = luceneIndexFactory.getAnalyzers();
        Analyzer analyzer = analyzerMap.getDefaultAnalyzer(purpose);
        return new TermReader(analyzer);
    }
    
    public LuceneKeyQueryBuilder createLuceneKeyQueryBuilder()
    {
        // Key queries use the StrictQuery analyzer together with the current value converters.
        ITermReader termReader = createTermReader(AnalyzePurpose.StrictQuery);
        return new LuceneKeyQueryBuilder(deps.valueConverters.get(), termReader);
    }
    
}
