package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.Arrays;
import java.util.Objects;

@Dto
public class FtsAttrDef implements IFtsAttrDef, Cloneable {
	public String id;
	public FtsType type;
	public boolean uniqueKey;
	public boolean stored;
	public Object defaultValue;

	/**
	 * A definition taken from a document value: same id, type and stored flag, not a unique key.
	 */
	public static FtsAttrDef of(FtsAttr attr) {
		FtsAttrDef def = new FtsAttrDef();
		def.id = attr.id;
		def.type = attr.type;
		def.stored = attr.stored;
		return def;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public FtsType getType() {
		return type;
	}

	@Override
	public boolean isUniqueKey() {
		return uniqueKey;
	}

	@Override
	public boolean isStored() {
		return stored;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public IBuilder copy() {
		FtsAttrDef copy = clone();
		return new IBuilder() {
			@Override
			public IBuilder setStored(boolean stored) {
				copy.stored = stored;
				return this;
			}

			@Override
			public IFtsAttrDef get() {
				return copy;
			}
		};
	}

	@Override
	protected FtsAttrDef clone() {
		try {
			return (FtsAttrDef) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Two definitions merge as one when every property matches, so schemas that hold the same
	 * keys can share a version.
	 */
	public static class Merge {

		public static Object getKey(IFtsAttrDef def) {
			return Arrays.asList(def.getId(), def.getType(), def.isUniqueKey(), def.isStored(), def.getDefaultValue());
		}

		public static boolean equals(IFtsAttrDef def1, IFtsAttrDef def2) {
			return Objects.equals(getKey(def1), getKey(def2));
		}
	}
}
