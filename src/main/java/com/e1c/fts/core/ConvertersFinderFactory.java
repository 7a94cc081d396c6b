/*
 * Builds converters finders for one schema set, for a sequence of schema sets, or for a list of
 * indices, all over the shared value converters from the root dependencies.
 */
package com.e1c.fts.core;

import com.e1c.base.collection.Enumerable;
import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.MappedReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.lucene.ConvertersFinder;
import com.e1c.lucene.IConvertersFinder;
import com.e1c.lucene.IConvertersFinderFactory;
import com.e1c.meta.Fast;

public class ConvertersFinderFactory implements IConvertersFinderFactory {

    protected FtsRootDependencies deps;

    public ConvertersFinderFactory(FtsRootDependencies deps) {
        this.deps = deps;
    }

    @Fast
    public IConvertersFinder createConvertersFinder(Enumerable<IFtsIndexSchemas> schemas) {
        return new ConvertersFinder(deps.valueConverters, schemas);
    }

    @Override
    @Fast
    public IConvertersFinder createConvertersFinder(IReadList<IFtsIndex> indices) {
        // Each index is viewed as its schema set through a mapped list, which then goes to the
        // sequence overload.
        IReadList<IFtsIndexSchemas> schemas = new MappedReadList(indices, index -> {
            return ((IFtsIndex) index).getSchemas();
        });
        return createConvertersFinder(schemas);
    }

    @Override
    public IConvertersFinder createConvertersFinder(IFtsIndexSchemas schema) {
        return new ConvertersFinder(deps.valueConverters, schema);
    }
}
