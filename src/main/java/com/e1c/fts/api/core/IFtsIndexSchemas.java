package com.e1c.fts.api.core;

import com.e1c.fts.api.model.FtsType;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.meta.ReturnNull;

import java.util.Set;

/**
 * The document schemas of one index, keyed by version.
 */
public interface IFtsIndexSchemas
{
	@ReturnNull
	IFtsDocSchema getSchema(int version);

	@ReturnNull
	IFtsDocSchema getLastSchema();

	/**
	 * Returns a matching registered schema, or a copy of the given one under the next version.
	 */
	IFtsDocSchema registerSchema(IFtsDocSchema schema);

	/**
	 * Returns the removed schema, or null when that exact instance is not registered.
	 */
	@ReturnNull
	IFtsDocSchema removeSchema(IFtsDocSchema schema);

	/**
	 * The newest registered schema holding every attribute and field of the given one.
	 */
	@ReturnNull
	IFtsDocSchema findMatchingSchema(IFtsDocSchema schema);

	/**
	 * The registered schema sharing most attributes and fields with the given one.
	 */
	@ReturnNull
	IFtsDocSchema findNearestSchema(IFtsDocSchema schema);

	/**
	 * True when this very instance is registered.
	 */
	boolean contains(IFtsDocSchema schema);

	/**
	 * Every type the attribute has in some registered schema.
	 */
	Set<FtsType> getAttrTypes(String attrId);
}
