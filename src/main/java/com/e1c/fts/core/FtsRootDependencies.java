/*
 * Holds the dependencies of the FTS root as public fields, extending CloseableDependencies. Most
 * fields are java.util.function.Supplier instances, so the objects (storage, executors, logging,
 * serializer, converters) are obtained by calling get(). Fields marked @Singleton are kept apart
 * from the unmarked dbFactory, dbDeps and logManager.
 */
package com.e1c.fts.core;

import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.io.IFileNameEncoder;
import com.e1c.core.ioc.CloseableDependencies;
import com.e1c.fts.api.core.IFtsDatabaseFactory;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.storage.IFtsInfoFactory;
import com.e1c.fts.api.storage.IFtsStorage;
import com.e1c.fts.client.serialization.xml.FtsXmlSerializer;
import com.e1c.fts.convert.FtsTextConverters;
import com.e1c.lucene.IConvertersFinderFactory;
import com.e1c.lucene.IFieldConvertersProvider;
import com.e1c.meta.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

/**
 * Зависимости корневого класса FtsRoot
 */
public class FtsRootDependencies extends CloseableDependencies<FtsRootDependencies> {

    /** Фабрика зависимостей. */
    @Singleton public FtsDepsFactory depsFactory;

    /**
     * Supplier of the info factory used by storage.
     */
    @Singleton public Supplier<IFtsInfoFactory> infoFactory;


    /** Поставщик фабрики баз. */
    public Supplier<IFtsDatabaseFactory> dbFactory;

    /**
     * Supplier of the FTS storage.
     */
    @Singleton public Supplier<IFtsStorage> storage;

    /** Зависимости по умолчанию для новых баз. */
    public FtsDatabaseDependencies dbDeps;

    /** Набор созданных баз. */
    @Singleton public Supplier<IFtsDatabases> databases;
    /**
     * Supplier of the file name encoder.
     */
    @Singleton public Supplier<IFileNameEncoder> fileNameEncoder;

    /**
     * Supplier of the general task executor.
     */
    @Singleton public Supplier<ITaskExecutor> taskExecutor;

    /**
     * Supplier of a standard ExecutorService reserved for parallel search work.
     */
    @Singleton public Supplier<ExecutorService> parallelSearch;

    public Supplier<IFtsLogManager> logManager;

    /**
     * Supplier of the XML serializer.
     */
    @Singleton public Supplier<FtsXmlSerializer> xmlSerializer;
    
    /**
     * Suppliers of the text and field value converters and of the converter finder factory.
     */
    @Singleton public Supplier<FtsTextConverters> textConverters;
    @Singleton public Supplier<IFieldConvertersProvider> valueConverters;
    @Singleton public Supplier<IConvertersFinderFactory> convertersFinderFactory;
}
