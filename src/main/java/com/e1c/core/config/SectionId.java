package com.e1c.core.config;

import com.e1c.meta.Immutable;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;

/**
 * Identifies a config section by its name and an optional id.
 */
@Immutable
public final class SectionId {

	private final String name;
	private final String id;

	private SectionId(String name, @Nullable String id) {
		this.name = name;
		this.id = id;
	}

	public static SectionId of(String name) {
		return new SectionId(name, null);
	}

	public static SectionId of(String name, @Nullable String id) {
		return new SectionId(name, id);
	}

	public String getName() {
		return name;
	}

	@ReturnNull
	public String getId() {
		return id;
	}

	/**
	 * A section matches when the names are equal and, if this id has one, the ids too.
	 */
	public boolean matches(SectionId section) {
		return name.equals(section.name) && (id == null || id.equals(section.id));
	}

	@Override
	public String toString() {
		return id == null ? name : name + "[" + id + "]";
	}
}
