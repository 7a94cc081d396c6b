package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

/**
 * An attribute is indexed under a field name made of its id and its type, e.g. "price@Int32", so
 * one attribute id may hold values of several types. Names without a type part, e.g. "title",
 * belong to no attribute type.
 */
@Immutable
public class FtsAttrId {
	public static final char separator = '@';

	public final String id;

	protected FtsAttrId(String id) {
		this.id = id;
	}

	public static String makeFullName(FtsAttr attr) {
		return makeFullName(attr.id, attr.type);
	}

	public static String makeFullName(String id, FtsType type) {
		if (type == null) {
			return id;
		}
		return id + separator + type.name();
	}

	/**
	 * The reverse of makeFullName. A name whose last part is not a type name is taken whole as the
	 * id.
	 */
	public static FtsAttrId parse(String fullName) {
		int i = fullName.lastIndexOf(separator);
		if (i >= 0) {
			String typeName = fullName.substring(i + 1);
			for (FtsType type : FtsType.values()) {
				if (type.name().equals(typeName)) {
					return new FtsAttrId(fullName.substring(0, i));
				}
			}
		}
		return new FtsAttrId(fullName);
	}
}
