/*
 * Base for converters that turn an FtsAttr into an array of Lucene fields; it fixes the origin and
 * target types that IDirectConvert reports.
 */
package com.e1c.fts.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.fts.api.model.FtsAttr;

import org.apache.lucene.document.Field;

/**
 * Base FTS attribute to field converter class
 */
public abstract class FtsAttrToFieldConvertAbstract implements IDirectConvert<FtsAttr, Field[]> {

	@Override
	public Class<?> getTargetType() {
		return Field[].class;
	}

	@Override
	public Class<?> getOriginType() {
		return FtsAttr.class;
	}
}
