package com.e1c.fts.api.model;

import java.util.Map;

/**
 * The attributes and text fields that the documents of one index may carry, as one numbered
 * version. Registered schemas are shared, so they are changed only through copies.
 */
public interface IFtsDocSchema {

	IFtsSchemaId getId();

	/**
	 * Keyed by attribute id.
	 */
	Map<String, IFtsAttrDef> getAttrs();

	/**
	 * Keyed by field id.
	 */
	Map<String, IFtsFieldDef> getFields();

	/**
	 * A builder over a copy with the same id; this schema is not changed.
	 */
	IBuilder copy();

	/**
	 * A copy with the same content under another version of the same index.
	 */
	IFtsDocSchema changeVersion(int version);

	interface IBuilder {

		/**
		 * Adds the definition or replaces the one with the same id.
		 */
		IBuilder setAttr(IFtsAttrDef attr);

		IFtsDocSchema get();
	}
}
