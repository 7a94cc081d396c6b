package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

/**
 * One attribute value of a document. A value read from text stays a String until the docset
 * adjuster converts it to the Java class of its type.
 */
@Dto
public class FtsAttr implements Cloneable {
	public String id;
	public Object value;
	public boolean stored;
	/**
	 * Null when neither the value nor the schema gave a type.
	 */
	public FtsType type;

	public static FtsAttr of(String id, Object value, boolean stored, FtsType type) {
		FtsAttr attr = new FtsAttr();
		attr.id = id;
		attr.value = value;
		attr.stored = stored;
		attr.type = type;
		return attr;
	}

	@Override
	public FtsAttr clone() {
		try {
			return (FtsAttr) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
