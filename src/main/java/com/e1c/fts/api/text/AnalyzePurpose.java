package com.e1c.fts.api.text;

/**
 * What an analyzer is used for.
 */
public enum AnalyzePurpose
{
	Indexing,
	StrictIndexing,
	StemIndexing,
	Query,
	StrictQuery,
	StemQuery
}
