package com.e1c.fts.api.convert;

import com.e1c.fts.api.core.IFtsIndexSchemas;
import com.e1c.fts.api.model.FtsBadDocumentResolver;
import com.e1c.fts.api.model.FtsDocset;

/**
 * Fits an incoming docset to the schemas of an index.
 */
public interface IFtsDocsetAdjuster
{
	/**
	 * The documents of the result are adjusted as they are enumerated; the resolver decides about
	 * bad ones.
	 */
	FtsDocset adjust(FtsDocset docset, FtsBadDocumentResolver solveBadDocument);

	/**
	 * Schemas made while adjusting and not stored yet.
	 */
	IFtsIndexSchemas getInMemorySchemas();
}
