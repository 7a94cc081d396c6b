/*
 * Base for converters that read a Lucene IndexableField back into an FtsAttr; it fixes the origin
 * and target types that IDirectConvert reports, and subclasses supply convert.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.model.FtsAttr;

import org.apache.lucene.index.IndexableField;

/**
 * Base fields to FTS attribute converter class
 */
public abstract class FieldToFtsAttrConvertAbstract implements IDirectConvert<IndexableField, FtsAttr> {

	@Override
	public Class<?> getTargetType() {
		return FtsAttr.class;
	}

	@Override
	public Class<?> getOriginType() {
		return IndexableField.class;
	}
}
