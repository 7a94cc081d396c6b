/*
 * Entry point over a root dependency set. index and search return a new facade bound to a source
 * id on each call, while admin and info return the instances created in the constructor. Each
 * index, search and admin operation looks up the database through deps.databases when it runs,
 * then works on that database's indices, indexer or searcher. close hands the root set to
 * MayClose.
 */
package com.e1c.fts.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadList;
import com.e1c.core.MayClose;
import com.e1c.fts.api.core.FtsDbInitParams;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseAdmin;
import com.e1c.fts.api.core.IFtsDatabases;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.fts.api.facade.IFtsAdminFacade;
import com.e1c.fts.api.facade.IFtsFacade;
import com.e1c.fts.api.facade.IFtsIndexFacade;
import com.e1c.fts.api.facade.IFtsInfoFacade;
import com.e1c.fts.api.facade.IFtsSearchFacade;
import com.e1c.fts.api.model.FtsDocset;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.search.IFtsSearcher;

import java.util.Objects;

public class FtsFacadeApi implements IFtsFacade
{
	protected final FtsRootDependencies deps;
	protected final IFtsAdminFacade admin;
	protected final IFtsInfoFacade info;

	public FtsFacadeApi(FtsRootDependencies deps)
	{
		// A null dependency set fails here with NullPointerException rather than at the first
		// operation.
		this.deps = Objects.requireNonNull(deps);
		this.admin = new AdminFacade(deps);
		this.info = new InfoFacade();
	}

	public FtsFacadeApi(FtsConfigs cfg)
	{
		// Builds a full root set from the configs through a new FtsDepsFactory.
		this(new FtsDepsFactory().createRootDependencies(cfg));
	}

	/*
	 * Add new documents or delete documents from search.
	 */
	@Override
	public IFtsIndexFacade index(String sourceId)
	{
		// The database is not resolved here. Each operation looks it up by sourceId when it runs.
		return new IndexFacade(sourceId, this.deps);
	}

	/*
	 * Do simple and complex search in database.
	 */
	@Override
	public IFtsSearchFacade search(String sourceId)
	{
		return new SearchFacade(sourceId, this.deps);
	}

	/*
	 * Register new databases, clear db etc.
	 */
	@Override
	public IFtsAdminFacade admin()
	{
		return this.admin;
	}

	/*
	 * Simple ping.
	 */
	@Override
	public IFtsInfoFacade info()
	{
		return this.info;
	}

	@Override
	public void close()
	{
		MayClose.closeOne(deps);
	}

	protected static class IndexFacade implements IFtsIndexFacade
	{
		protected final FtsRootDependencies deps;
		protected final String sourceId;

		public IndexFacade(String sourceId, FtsRootDependencies deps)
		{
			this.deps = Objects.requireNonNull(deps);
			this.sourceId = Objects.requireNonNull(sourceId);
		}

		@Override
		public void index(FtsDocset docset)
		{
			IFtsDatabase db = this.deps.databases.get().getDatabase(this.sourceId);
			String indexName = docset.schema.getId().getIndexName();
			// The index name comes from the docset schema id, and getOrCreateIndex lets the first
			// docset for a name create that index.
			MaybeNew<IFtsIndex> index = db.getOrCreateIndex(indexName);
			IFtsIndexer indexer = index.obj.getIndexer();
			indexer.index(docset);
		}

		@Override
		public void startReindex(String indexName)
		{
			IFtsDatabase db = this.deps.databases.get().getDatabase(this.sourceId);
			// Unlike index, the reindex and remove paths use getExistingIndex and do not create
			// the index.
			IFtsIndex index = db.getExistingIndex(indexName);
			index.getIndexer().startReindex();
		}

		@Override
		public void finishReindex(String indexName)
		{
			IFtsDatabase db = this.deps.databases.get().getDatabase(this.sourceId);
			IFtsIndex index = db.getExistingIndex(indexName);
			// Finishes reindexing with the None flag.
			index.getIndexer().finishReindex(IFtsIndexer.FinishReindexFlags.None);
		}

		@Override
		public void remove(String indexName, String searchQuery)
		{
			IFtsDatabase db = this.deps.databases.get().getDatabase(this.sourceId);
			IFtsIndex index = db.getExistingIndex(indexName);
			IFtsIndexer indexer = index.getIndexer();
			indexer.remove(searchQuery);
		}

		@Override
		public void removeIndex(String indexName)
		{
			// The cast requires the database object to implement IFtsDatabaseAdmin as well.
			// Otherwise it throws ClassCastException.
			IFtsDatabaseAdmin db = (IFtsDatabaseAdmin)this.deps.databases.get().getDatabase(this.sourceId);
			db.removeIndex(indexName);
		}

		@Override
		public String getSourceId()
		{
			return this.sourceId;
		}

		@Override
		public String getDbName()
		{
			// The database name is the source id itself.
			return getSourceId();
		}
	}

	protected static class SearchFacade implements IFtsSearchFacade
	{
		protected final FtsRootDependencies deps;
		protected final String sourceId;

		public SearchFacade(String sourceId, FtsRootDependencies deps)
		{
			this.deps = Objects.requireNonNull(deps);
			this.sourceId = Objects.requireNonNull(sourceId);
		}

		@Override
		public FtsResults search(FtsSearchQuery query)
		{
			IFtsDatabase db = this.deps.databases.get().getDatabase(this.sourceId);
			IFtsSearcher searcher = db.getSearcher();
			// Only the indices named in the query are handed to the searcher.
			IReadList<IFtsIndex> indices = db.getIndices(query.indices);
			return searcher.search(query, indices);
		}

		@Override
		public FtsResults findFragments(FtsFragmentsQuery fragsQuery)
		{
			IFtsDatabase db = this.deps.databases.get().getDatabase(this.sourceId);
			IFtsSearcher searcher = db.getSearcher();
			IReadList<IFtsIndex> indices = db.getIndices(fragsQuery.indices);
			return searcher.findFragments(fragsQuery, indices);
		}
	}

	protected static class AdminFacade implements IFtsAdminFacade
	{
		protected final FtsRootDependencies deps;

		public AdminFacade(FtsRootDependencies deps)
		{
			this.deps = Objects.requireNonNull(deps);
		}

		@Override
		public void registerDb(FtsDbInitParams dbParams)
		{
			IFtsDatabases dbs = this.deps.databases.get();
			dbs.createDatabase(dbParams);
		}

		@Override
		public void stop()
		{

		}

		@Override
		public void clearDb(String sourceId)
		{
			// Clears the database with the ClearLogs flag, through the same IFtsDatabaseAdmin cast
			// as removeIndex.
			IFtsDatabases dbs = this.deps.databases.get();
			((IFtsDatabaseAdmin)dbs.getDatabase(sourceId)).clearDb(IFtsDatabaseAdmin.ClearDbFlags.ClearLogs);
		}
	}

	protected class InfoFacade implements IFtsInfoFacade
	{
		@Override
		public boolean ping()
		{
			// Returns true without touching any dependency, so it shows only that the facade
			// answers.
			return true;
		}
	}
}
