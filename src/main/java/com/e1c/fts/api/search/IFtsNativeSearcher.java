package com.e1c.fts.api.search;

import com.e1c.base.ISharedRef;
import com.e1c.meta.ReturnNull;

/**
 * Access to the search engine objects of an index, typed by the engine.
 */
public interface IFtsNativeSearcher
{
	/**
	 * The caller closes the returned reference.
	 */
	@ReturnNull
	ISharedRef<Object> getSearcher();

	Object getAnalyzerMap();
}
