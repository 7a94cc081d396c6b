/*
 * Definition of a text field in a document schema, identified only by its id.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.Objects;

@Dto
public class FtsFieldDef implements IFtsFieldDef {
	public String id;

	public static FtsFieldDef of(String id) {
		FtsFieldDef def = new FtsFieldDef();
		def.id = id;
		return def;
	}

	@Override
	public String getId() {
		return id;
	}

	/**
	 * Field definitions merge when their ids match, since the id is the whole key; two null ids
	 * also count as equal.
	 */
	public static class Merge {

		public static Object getKey(IFtsFieldDef def) {
			return def.getId();
		}

		public static boolean equals(IFtsFieldDef def1, IFtsFieldDef def2) {
			return Objects.equals(getKey(def1), getKey(def2));
		}
	}
}
