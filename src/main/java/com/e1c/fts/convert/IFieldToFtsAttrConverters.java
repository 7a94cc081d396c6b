package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsType;

import org.apache.lucene.index.IndexableField;

/**
 * Converters from indexed field to FTS attribute.
 */
public interface IFieldToFtsAttrConverters {

	/**
	 * One converter per FtsType, turning an indexed field into an attribute.
	 */
	IDirectConvert<IndexableField, FtsAttr> getConverter(FtsType type);
}
