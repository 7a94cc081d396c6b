package com.e1c.fts.api.core;

import com.e1c.base.Flags;
import com.e1c.fts.api.model.FtsBadDocumentResolver;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsIndexationReport;

/**
 * Updates the documents of an index.
 */
public interface IFtsIndexer
{
	FtsIndexationReport index(FtsDocset docset);

	/**
	 * The resolver decides about documents that fail or carry bad attributes.
	 */
	FtsIndexationReport index(FtsDocset docset, FtsBadDocumentResolver resolver);

	/**
	 * Removes the documents matching the search query; "*" removes all of them.
	 */
	void remove(String searchQuery);

	/**
	 * Starts filling a new generation of the index; false when reindexing was already started.
	 */
	boolean startReindex();

	/**
	 * Swaps the new generation in; false when there was nothing to finish.
	 */
	boolean finishReindex(FinishReindexFlags flags);

	boolean reindexMode();

	public static class FinishReindexFlags extends Flags<FinishReindexFlags>
	{
		public static final FinishReindexFlags None = new FinishReindexFlags(0);
		/**
		 * Keeps a backup of the replaced generation.
		 */
		public static final FinishReindexFlags MakeBackup = new FinishReindexFlags(1 << 0);

		public FinishReindexFlags(int flags)
		{
			super(flags);
		}
	}
}
