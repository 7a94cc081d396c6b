/*
 * Creates a converters finder either over the schemas of a list of indexes or over a single
 * schemas object.
 */
package com.e1c.lucene;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.meta.Fast;

public interface IConvertersFinderFactory {

    @Fast
    public IConvertersFinder createConvertersFinder(IReadList<IFtsIndex> indexes);

    @Fast
    public IConvertersFinder createConvertersFinder(IFtsIndexSchemas schema);

}
