/*
 * Immutable key of a schema version: an index name that is never null, plus a version number,
 * compared by value with any IFtsSchemaId implementation.
 */
package com.e1c.fts.api.model;

import com.e1c.meta.Immutable;

import java.util.Objects;

@Immutable
public class FtsSchemaId implements IFtsSchemaId {
	public final String indexName;
	public final int schemaVersion;

	public FtsSchemaId(String indexName, int schemaVersion) {
		this.indexName = Objects.requireNonNull(indexName);
		this.schemaVersion = schemaVersion;
	}

	/**
	 * E.g. orders v3 gives orders v4; the version is not checked, so Integer.MAX_VALUE wraps to a
	 * negative number.
	 */
	public static FtsSchemaId nextVersion(IFtsSchemaId id) {
		return new FtsSchemaId(id.getIndexName(), id.getSchemaVersion() + 1);
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public int getSchemaVersion() {
		return schemaVersion;
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts any IFtsSchemaId, not only this class, and compares through its getters; null
		// fails the instanceof check.
		if (!(obj instanceof IFtsSchemaId)) {
			return false;
		}
		IFtsSchemaId other = (IFtsSchemaId) obj;
		return schemaVersion == other.getSchemaVersion() && indexName.equals(other.getIndexName());
	}

	@Override
	public int hashCode() {
		// E.g. index "a" (hash 97) at version 2 gives 97 * 31 + 2 = 3009.
		return indexName.hashCode() * 31 + schemaVersion;
	}

	@Override
	public String toString() {
		return indexName + " v" + schemaVersion;
	}
}
