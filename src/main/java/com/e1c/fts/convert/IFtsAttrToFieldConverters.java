/*
 * Maps an attribute type to a converter that turns one FtsAttr into an array of Lucene fields; the
 * lookup is declared to throw FtsNotFoundException.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.exception.FtsNotFoundException;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.document.Field;

public interface IFtsAttrToFieldConverters {    
    IDirectConvert<FtsAttr, Field[]> getConverter(FtsType type) throws FtsNotFoundException;
}
