/*
 * Gives the converters for one field type, or null when that type has none.
 */
package com.e1c.lucene;

import com.e1c.fts.api.model.FtsType;

public interface IFieldConvertersProvider {

    public FieldConverters getConverters(FtsType type);

}
