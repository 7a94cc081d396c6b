/*
 * Creates adjusters for Lucene queries. Each adjuster wraps a converters finder that is built
 * either from one index's schemas or from a list of indices. The factory keeps no state beyond the
 * finder factory.
 */
package com.e1c.fts.core;

import com.e1c.base.collection.IReadList;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.exception.FtsObjectNotInitializedException;
import com.e1c.fts.api.search.ISearchQueryAdjuster;
import com.e1c.fts.api.search.ISearchQueryAdjusterFactory;
import com.e1c.lucene.IConvertersFinder;
import com.e1c.lucene.IConvertersFinderFactory;
import com.e1c.lucene.SearchQueryAdjuster;
import com.e1c.meta.IsFactory;
import com.e1c.meta.Stateless;

import org.apache.lucene.search.Query;

/**
 * Фабрика. Создаёт адаптеры для Lucene {@link Query}.
 */
@IsFactory
@Stateless
public class SearchQueryAdjusterFactory implements
		ISearchQueryAdjusterFactory<Query>
{
	protected IConvertersFinderFactory convertersFinderFactory;

	public SearchQueryAdjusterFactory(
			IConvertersFinderFactory convertersFinderFactory )
	{
		// Not null-checked here, so a null factory first shows up in createQueryAdjuster.
		this.convertersFinderFactory = convertersFinderFactory;
	}

	@Override
	public ISearchQueryAdjuster<Query> createQueryAdjuster(
			IFtsIndex index )
	{
		IFtsIndexSchemas schema = index.getSchemas();
		// An index whose schemas are not set yet raises FtsObjectNotInitializedException, naming
		// its class and the getSchemas accessor, so null never reaches the finder factory.
		if( schema == null )
		{
			throw new FtsObjectNotInitializedException(
					index.getClass(), "IFtsIndex#getSchemas()" );
		}
		IConvertersFinder finder = convertersFinderFactory
				.createConvertersFinder( schema );
		return new SearchQueryAdjuster( finder );
	}

	@Override
	public ISearchQueryAdjuster<Query> createQueryAdjuster(
			IReadList<IFtsIndex> indices )
	{
		// The list goes straight to the finder factory, with no null or empty check at this level.
		IConvertersFinder finder = convertersFinderFactory
				.createConvertersFinder( indices );
		return new SearchQueryAdjuster( finder );
	}
}
