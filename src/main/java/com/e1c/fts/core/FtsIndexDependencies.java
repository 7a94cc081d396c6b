/*
 * Holds the suppliers an index needs as public fields that FtsDepsFactory.createIndexDependencies
 * fills. These are converters, log manager, storage factory, schema reader and writer, and the
 * query adjuster factory.
 */
package com.e1c.fts.core;

import com.e1c.base.convert.INeedTextConvert;
import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.MayClose;
import com.e1c.fts.api.log.IFtsLogManager;
import com.e1c.fts.api.model.IFtsDocSchemaReader;
import com.e1c.fts.api.model.IFtsDocSchemaWriter;
import com.e1c.fts.api.search.ISearchQueryAdjusterFactory;
import com.e1c.fts.api.storage.IFtsStorageFactory;
import com.e1c.fts.convert.IFtsAttrToFieldConverters;
import com.e1c.lucene.IFieldConvertersProvider;
import com.e1c.meta.Dto;

import java.util.function.Supplier;

import org.apache.lucene.search.Query;

/**
 * Dependencies for index.
 *
 */
@Dto
public class FtsIndexDependencies extends SimpleDependencies<FtsIndexDependencies>
{
	public Supplier<IFtsAttrToFieldConverters> attrToFieldConverters;
	public Supplier<IFieldConvertersProvider> valueConverters;
	public Supplier<INeedTextConvert> textConverters;
	public Supplier<IFtsLogManager> logManager;
	public Supplier<IFtsStorageFactory> storageFactory;
	public Supplier<IFtsDocSchemaReader> docSchemaReader;
	public Supplier<IFtsDocSchemaWriter> docSchemaWriter;
	public Supplier<ISearchQueryAdjusterFactory<Query>> queryAdjusterFactory;

	@Override
	public void close()
	{
		// Passes the suppliers themselves, not their values. logManager is the root's own Lazy
		// object, so it reaches MayClose both from here and from the root set.
		MayClose.closeItems(this.attrToFieldConverters, this.valueConverters,
			this.textConverters, this.logManager, this.storageFactory,
			this.docSchemaReader, this.docSchemaWriter, this.queryAdjusterFactory);
	}

}
