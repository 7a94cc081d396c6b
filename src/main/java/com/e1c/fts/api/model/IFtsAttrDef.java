package com.e1c.fts.api.model;

/**
 * Definition of an attribute in a document schema.
 */
public interface IFtsAttrDef {

	String getId();

	FtsType getType();

	boolean isUniqueKey();

	boolean isStored();

	/**
	 * Given to documents that lack the attribute; null means none.
	 */
	Object getDefaultValue();

	/**
	 * A builder over a copy; this definition is not changed.
	 */
	IBuilder copy();

	interface IBuilder {

		IBuilder setStored(boolean stored);

		IFtsAttrDef get();
	}
}
