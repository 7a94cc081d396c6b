package com.e1c.fts.api.storage;

import com.e1c.base.collection.ILineList;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;

import java.util.Set;

/**
 * Stored document schemas of one index, one per version.
 */
public interface IFtsSchemaStorage
{
	void saveSchema(IFtsDocSchema schema);

	void removeSchema(int schemaVersion);

	/**
	 * Ascending by version.
	 */
	ILineList<IFtsDocSchema> loadSchemas();

	/**
	 * Ascending by version, without the listed versions.
	 */
	ILineList<IFtsDocSchema> loadSchemas(@Nullable Set<Integer> skipVersions);

	@ReturnNull
	IFtsDocSchema loadSchema(int schemaVersion);

	boolean isSchemaExists(int schemaVersion);
}
