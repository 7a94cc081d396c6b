/*
 * Pairs an analyzer factory class with the purpose it serves and the languages it covers. The
 * constructor rejects null for each of its three arguments, and each static helper fixes the
 * purpose to one value.
 */
package com.e1c.fts.api.text;

import com.e1c.base.locale.LangCode;
import com.e1c.meta.Immutable;

import java.util.Objects;

/**
 * An analyzer factory class with the purpose and the languages it serves.
 */
@Immutable
public class AnalyzerFactoryInfo
{
	public final AnalyzePurpose purpose;
	public final LangCode[] langCodes;
	public final Class<?> factory;

	public AnalyzerFactoryInfo(AnalyzePurpose purpose, LangCode[] langCodes, Class<?> factory)
	{
		this.purpose = Objects.requireNonNull(purpose);
		this.langCodes = Objects.requireNonNull(langCodes);
		this.factory = Objects.requireNonNull(factory);
	}

	/**
	 * There are helpers for the strict and stem purposes only; Indexing and Query need the
	 * constructor.
	 */
	public static AnalyzerFactoryInfo forStrictIndexing(LangCode[] langCodes, Class<?> factory)
	{
		return new AnalyzerFactoryInfo(AnalyzePurpose.StrictIndexing, langCodes, factory);
	}

	public static AnalyzerFactoryInfo forStemIndexing(LangCode[] langCodes, Class<?> factory)
	{
		return new AnalyzerFactoryInfo(AnalyzePurpose.StemIndexing, langCodes, factory);
	}

	public static AnalyzerFactoryInfo forStrictQuery(LangCode[] langCodes, Class<?> factory)
	{
		return new AnalyzerFactoryInfo(AnalyzePurpose.StrictQuery, langCodes, factory);
	}

	public static AnalyzerFactoryInfo forStemQuery(LangCode[] langCodes, Class<?> factory)
	{
		return new AnalyzerFactoryInfo(AnalyzePurpose.StemQuery, langCodes, factory);
	}
}
