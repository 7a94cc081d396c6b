/*
 * Wires up the dependency sets of the full-text search system. createRootDependencies fills a root
 * set and derives index, searcher and per-database sets from it. createHttpDependencies builds the
 * HTTP layer and binds its handlers to paths. Most members are Lazy suppliers: those given a
 * lambda or method reference defer construction until first get, while arguments written as new
 * X() are constructed at that call. Some steps call get() at once on suppliers assigned earlier,
 * so the assignment order in createRootDependencies matters.
 */
package com.e1c.fts.core;

import com.e1c.base.log.ILightLog;
import com.e1c.base.log.IWrappedLogger;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.IHttpHandlerProvider;
import com.e1c.base.server.IHttpHandlerRegistrar;
import com.e1c.core.Lazy;
import com.e1c.core.concurrent.TaskExecutor;
import com.e1c.core.io.EtalonFileNameEncoder;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsServerMergeManager;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.client.serialization.xml.FtsXmlSerializer;
import com.e1c.fts.convert.FieldToFtsAttrConverters;
import com.e1c.fts.convert.FtsAttrToFieldConverters;
import com.e1c.fts.convert.FtsTextConverters;
import com.e1c.fts.log.FtsLogManager;
import com.e1c.fts.parsers.Lucene1cParserConfig;
import com.e1c.fts.parsers.Lucene1cParserDeps;
import com.e1c.fts.parsers.Lucene1cParserDepsFactory;
import com.e1c.fts.parsers.Lucene1cQueryParser;
import com.e1c.fts.server.FtsHttpDependencies;
import com.e1c.fts.server.HttpHandlerProvider;
import com.e1c.fts.server.handlers.FtsAdminHttpHandler;
import com.e1c.fts.server.handlers.FtsIndexHttpHandler;
import com.e1c.fts.server.handlers.FtsInfoHttpHandler;
import com.e1c.fts.server.handlers.FtsRootHttpHandler;
import com.e1c.fts.server.handlers.FtsSearchHttpHandler;
import com.e1c.fts.storage.FtsInfoFactory;
import com.e1c.fts.storage.FtsStorage;
import com.e1c.fts.storage.FtsStorageFactory;
import com.e1c.lucene.FieldConvertersProvider;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.lucene.index.ILuceneIndexFactory;
import com.e1c.lucene.index.LuceneIndexFactory;
import com.e1c.lucene.query.IQueryParser;
import com.e1c.lucene.query.IQueryParserProvider;
import com.e1c.lucene.search.SearchEngineConfig;
import com.e1c.lucene.search.SearchToolsFactory;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.lucene.analysis.Analyzer;

/**
 * Table of the specialized factories for the fts system.
 * 
 * Any small class must have its own factory in this table.
 */
@IsFactory
@Stateless
public class FtsDepsFactory
{
	public FtsDepsFactory()
	{
	}

	public FtsIndexDependencies createIndexDependencies(FtsRootDependencies deps,
			FtsIndexConfig cfg)
	{
		FtsIndexDependencies indexDeps = new FtsIndexDependencies();
		// Bound method references evaluate deps.xmlSerializer.get() here, so the root serializer
		// must already be assigned, and both suppliers use that one serializer instance.
		indexDeps.docSchemaReader = deps.xmlSerializer.get()::getSchemaReader;
		indexDeps.docSchemaWriter = deps.xmlSerializer.get()::getSchemaWriter;
		// These are new Lazy objects, not the root's valueConverters, so the index and the
		// searcher each get their own converters provider.
		indexDeps.attrToFieldConverters = Lazy.of(FtsAttrToFieldConverters::new);
		indexDeps.valueConverters = Lazy.of(FieldConvertersProvider::new);
		// The lambda reads deps.textConverters only when called, so it follows whatever supplier
		// the root holds at that time.
		indexDeps.textConverters = () -> deps.textConverters.get();
		indexDeps.logManager = deps.logManager;

		// createSearchQueryAdjusterFactory calls deps.convertersFinderFactory.get() immediately,
		// so the root must have that field set before this method runs.
		indexDeps.queryAdjusterFactory =
			Lazy.of(this.createSearchQueryAdjusterFactory(deps));

		// The storage factory is built now but receives suppliers, so schema reader, writer and
		// log manager are resolved only when it uses them.
		indexDeps.storageFactory = Lazy.of(new FtsStorageFactory(
			indexDeps.docSchemaReader, indexDeps.docSchemaWriter, indexDeps.logManager));

		return indexDeps;
	}

	public Lucene1cParserDepsFactory createLucene1cParserDepsFactory(IAnalyzerMap analyzerMap)
	{
		// The anonymous subclass keeps the base factory's deps and replaces only the two analyzer
		// suppliers. Each call to one of them asks the analyzer map for its default analyzer for
		// strict or stem queries.
		return new Lucene1cParserDepsFactory() {
			@Override
			public Lucene1cParserDeps createLucene1cParserDeps(Lucene1cParserConfig cfg)
			{
				Lucene1cParserDeps deps = super.createLucene1cParserDeps(cfg);
				deps.strictAnalyzer = () -> analyzerMap.getDefaultAnalyzer(AnalyzePurpose.StrictQuery);
				deps.stemAnalyzer = () -> analyzerMap.getDefaultAnalyzer(AnalyzePurpose.StemQuery);

				return deps;
			}
		};
	}

	public IQueryParserProvider createQueryParserProvider(Lucene1cParserConfig cfg,
		IAnalyzerMap analyzerMap)
	{
		final Lucene1cParserDepsFactory factory = createLucene1cParserDepsFactory(analyzerMap);

		return new IQueryParserProvider() {

			// The field initializer runs once, when the provider is created, so every parser
			// returned shares these deps while getting its own analyzer.
			Lucene1cParserDeps deps = factory.createLucene1cParserDeps(cfg);

			@Override
			public IQueryParser getQueryParser(Analyzer analyzer)
			{
				return new Lucene1cQueryParser(analyzer, cfg, deps);
			}
		};
	}

	public FtsRootDependencies createRootDependencies(FtsConfigs cfg)
	{
		FtsRootDependencies deps = new FtsRootDependencies();
		deps.depsFactory = this;
		// Base
		deps.textConverters = Lazy.of(new FtsTextConverters());
		deps.valueConverters = Lazy.of(FieldConvertersProvider::new);
		deps.xmlSerializer = Lazy.of(this.createFtsXmlSerializer());
		deps.fileNameEncoder = Lazy.of(new EtalonFileNameEncoder());
		// fileNameEncoder.get() runs here, so the encoder must be assigned first. Storage on the
		// next line reads infoFactory only when its own supplier runs.
		deps.infoFactory = Lazy.of(new FtsInfoFactory(cfg.location.dbPathPattern, deps.fileNameEncoder.get()));
		deps.storage = Lazy.of(() -> new FtsStorage(cfg.location.rootFolders, deps.infoFactory.get()));
		deps.taskExecutor = Lazy.of(() -> new TaskExecutor(30));
		// TODO настроить
        deps.parallelSearch = Lazy.of(Executors.newFixedThreadPool(300));
		// Bases
		deps.logManager = Lazy.of(() -> new FtsLogManager(cfg.logConfig, deps.storage));
		// These lambdas capture deps itself, so when first used they see fields set later in this
		// method, including dbDeps, which is filled only further down.
		deps.dbFactory = Lazy.of(() -> new FtsDatabaseFactory(cfg.dbConfig, deps));
		// Database
		deps.dbDeps = new FtsDatabaseDependencies();
		deps.databases = Lazy.of(() -> new FtsDatabases(cfg, deps));
		// This must come before createIndexDependencies and the searcher's query adjuster, because
		// both call convertersFinderFactory.get() right away. It receives deps while the set is
		// still partly filled.
		deps.convertersFinderFactory = Lazy.of(new ConvertersFinderFactory(deps));

		// Index
		FtsIndexDependencies indexDeps = this.createIndexDependencies(deps, cfg.dbConfig.indexConfig);

		// Searcher
		FtsSearcherDependencies searcherDeps = new FtsSearcherDependencies();
		searcherDeps.fieldToAttrConverters = Lazy.of(FieldToFtsAttrConverters::new);
		// The searcher shares the root's Lazy object, unlike the index dependencies, which create
		// their own.
		searcherDeps.valueConverters = deps.valueConverters;
		searcherDeps.searchEngineFactory = Lazy.of(new SearchEngineFactory(this));
		searcherDeps.textConverters = () -> deps.textConverters.get();
		searcherDeps.convertersFinderFactory = deps.convertersFinderFactory;
		// This is a second adjuster factory, separate from the one held by the index dependencies.
		searcherDeps.queryAdjusterFactory =
			Lazy.of(this.createSearchQueryAdjusterFactory(deps));

		// Fills the FtsDatabaseDependencies instance already stored in deps.dbDeps rather than a
		// new one, so anything reading deps.dbDeps later finds it populated.
		FtsDatabaseDependencies dbDeps = deps.dbDeps;
		dbDeps.rootDeps = deps;
		dbDeps.indexDeps = indexDeps;
		dbDeps.searcherDeps = searcherDeps;
		dbDeps.indexFactory = Lazy.of(FtsIndexFactory::new);
		// The searcher factory is built on first use and gets the same searcherDeps object stored
		// in dbDeps.searcherDeps.
		dbDeps.searcherFactory = Lazy.of(() -> new FtsSearcherFactory(this, searcherDeps));
		dbDeps.analyzerMapFactory = Lazy.of(AnalyzerMapFactory::new);
		dbDeps.ftsLogManager = deps.logManager;
		dbDeps.taskExecutor = deps.taskExecutor;
		// Every database reached through dbDeps shares the root's task executor and search thread
		// pool.
		dbDeps.parallelSearch = deps.parallelSearch;

		return deps;
	}

	public SearchToolsFactory createSearchToolsFactory(SearchEngineConfig cfg)
	{
		return new SearchToolsFactory(cfg);
	}

	public SearchQueryAdjusterFactory createSearchQueryAdjusterFactory(FtsRootDependencies deps)
	{
		// Requires deps.convertersFinderFactory to be assigned, because it is resolved here rather
		// than when the adjuster factory is used.
		return new SearchQueryAdjusterFactory(deps.convertersFinderFactory.get());
	}

	public IFtsDbMergeManager createDbMergeManager(Supplier<IFtsDatabase> db,
			FtsDbMergeManagerConfig cfg, FtsRootDependencies deps)
	{
		return new FtsDbMergeManager(cfg, db, deps.taskExecutor);
	}

	public IFtsServerMergeManager createServerMergeManager(IFtsDatabases server)
	{
		return new FtsServerMergeManager(server);
	}

	public ILuceneIndexFactory createLuceneIndexFactory(IAnalyzerMap analyzerMap,
			ExecutorService executor, ILightLog dbLogger)
	{
		// Only a log implementing IWrappedLogger passes on its java.util.logging Logger. Any other
		// ILightLog, or null, leaves the index factory with a null logger.
		Logger logger = null;
		if (dbLogger instanceof IWrappedLogger)
		{
			logger = ((IWrappedLogger) dbLogger).getWrappedLogger();
		}

		// The supplier returns the same analyzer map on every call.
		return new LuceneIndexFactory(() -> analyzerMap, executor, logger);
	}

	public FtsIndexToolsFactory createFtsIndexToolsFactory(ILuceneIndexFactory luceneIndexFactory,
	                                                       FtsRootDependencies deps)
	{
		return new FtsIndexToolsFactory(luceneIndexFactory, deps);
	}

	public FtsXmlSerializer createFtsXmlSerializer()
	{
		return new FtsXmlSerializer();
	}

	public FtsHttpDependencies createHttpDependencies(Supplier<IFtsDatabases> databases, Supplier<IFtsLogManager> ftsLogManager)
	{
		// This is a serializer separate from the root one, and each reader and writer below is a
		// method reference bound to it.
		final FtsXmlSerializer xmlSerializer = createFtsXmlSerializer();
		FtsHttpDependencies httpDeps = new FtsHttpDependencies();
		httpDeps.resultWriter = xmlSerializer::getResultWriter;
		httpDeps.docsetReader = xmlSerializer::getDocsetReader;
		httpDeps.docsetWriter = xmlSerializer::getDocsetWriter;
		httpDeps.searchQueryReader = xmlSerializer::getSearchQueryReader;
		httpDeps.searchQueryWriter = xmlSerializer::getSearchQueryWriter;
		httpDeps.fragmentsQueryReader = xmlSerializer::getFragmentsQueryReader;
		httpDeps.docsRemoveReader = xmlSerializer::getDocsRemoveReader;

		// The same map is filled through httpHandlers.get() and read again for registration, so
		// both reads rely on this one HashMap.
		httpDeps.httpHandlers = new Lazy<>(new HashMap<>());

		httpDeps.databases = databases;
		httpDeps.ftsLogManager = ftsLogManager;
		httpDeps.handlerProvider = new Lazy<>(new HttpHandlerProvider());

		fillHandlerCollection(httpDeps, httpDeps.httpHandlers.get());

		final IHttpHandlerProvider handlerProvider = httpDeps.handlerProvider.get();
		// Paths are bound only when the provider also accepts registrations. Otherwise the
		// handlers stay in the map and no path is registered.
		if(handlerProvider instanceof IHttpHandlerRegistrar)
		{
			registerHandlersMap(httpDeps.httpHandlers.get(), (IHttpHandlerRegistrar)handlerProvider);
		}

		return httpDeps;
	}

	public void fillHandlerCollection(FtsHttpDependencies deps, Map<Class<?>, HttpHandlerBox> handlers)
	{
		// Each box holds a constructing lambda, so a handler object is created only when the box
		// invokes it. The second box argument is always null here.
		handlers.put(FtsRootHttpHandler.class, new HttpHandlerBox(() -> new FtsRootHttpHandler(deps), null));
		handlers.put(FtsInfoHttpHandler.class, new HttpHandlerBox(() -> new FtsInfoHttpHandler(deps), null));
		handlers.put(FtsIndexHttpHandler.class, new HttpHandlerBox(() -> new FtsIndexHttpHandler(deps), null));
		handlers.put(FtsAdminHttpHandler.class, new HttpHandlerBox(() -> new FtsAdminHttpHandler(deps), null));
		handlers.put(FtsSearchHttpHandler.class, new HttpHandlerBox(() -> new FtsSearchHttpHandler(deps), null));
	}

	public void registerHandlersMap(Map<Class<?>, HttpHandlerBox> httpHandlers, IHttpHandlerRegistrar registrar)
	{
		registrar.register("/*", httpHandlers.get(FtsRootHttpHandler.class));
		registrar.register("/info/*", httpHandlers.get(FtsInfoHttpHandler.class));
		registrar.register("/indexing/*", httpHandlers.get(FtsIndexHttpHandler.class));
		registrar.register("/index/*", httpHandlers.get(FtsIndexHttpHandler.class));
		registrar.register("/admin/*", httpHandlers.get(FtsAdminHttpHandler.class));
		registrar.register("/search/*", httpHandlers.get(FtsSearchHttpHandler.class));
	}
}
