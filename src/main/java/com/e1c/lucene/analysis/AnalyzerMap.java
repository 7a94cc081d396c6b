package com.e1c.lucene.analysis;

import com.e1c.base.locale.LangCode;
import com.e1c.fts.api.text.AnalyzePurpose;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.meta.NotNull;
import com.e1c.meta.Threadsafe;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.analysis.Analyzer;

/**
 * Analyzers built by the factories of the roles (strict and stem indexing, strict and stem query).
 * Indexing means the indexing analyzer with stemming, Query the stemming query analyzer. A default
 * language that the role's factory does not support is replaced by LangCode.Empty.
 */
@Threadsafe
public class AnalyzerMap implements IAnalyzerMap
{
	protected final AnalyzerFactoryInfo[] factories;
	protected final LangCode defaultLangForIndexing;
	protected final LangCode defaultLangForQueries;

	/**
	 * Shared by a map and the maps copied from it, so an analyzer is built once per purpose and
	 * language.
	 */
	protected final ConcurrentHashMap<String, Analyzer> analyzers;
	protected final ConcurrentHashMap<Class<?>, AnalyzerFactory1c_Standard> factoryObjects;

	public AnalyzerMap(AnalyzerFactoryInfo[] factories, @NotNull LangCode defaultLangForIndexing,
		@NotNull LangCode defaultLangForQueries)
	{
		this.factories = Objects.requireNonNull(factories);
		this.defaultLangForIndexing = Objects.requireNonNull(defaultLangForIndexing);
		this.defaultLangForQueries = Objects.requireNonNull(defaultLangForQueries);
		this.analyzers = new ConcurrentHashMap<>();
		this.factoryObjects = new ConcurrentHashMap<>();
	}

	/**
	 * Same factories and built analyzers as the original, other default languages.
	 */
	public AnalyzerMap(AnalyzerMap original, @NotNull LangCode defaultLangForIndexing,
		@NotNull LangCode defaultLangForQueries)
	{
		this.factories = original.factories;
		this.defaultLangForIndexing = Objects.requireNonNull(defaultLangForIndexing);
		this.defaultLangForQueries = Objects.requireNonNull(defaultLangForQueries);
		this.analyzers = original.analyzers;
		this.factoryObjects = original.factoryObjects;
	}

	@Override
	public Analyzer getDefaultAnalyzer(AnalyzePurpose purpose)
	{
		AnalyzerFactoryInfo info = findFactory(purpose);
		LangCode lang = resolveLanguage(info, purpose);
		String key = purpose + "|" + lang.code;
		return analyzers.computeIfAbsent(key, k -> getFactoryObject(info).createAnalyzer(purpose, lang));
	}

	@Override
	public LangCode getDefaultLanguage(AnalyzePurpose purpose)
	{
		return resolveLanguage(findFactory(purpose), purpose);
	}

	protected LangCode resolveLanguage(AnalyzerFactoryInfo info, AnalyzePurpose purpose)
	{
		LangCode lang = isQuery(purpose) ? defaultLangForQueries : defaultLangForIndexing;
		if (lang.isEmpty()) {
			return LangCode.Empty;
		}
		for (LangCode code : info.langCodes) {
			if (code.code.equalsIgnoreCase(lang.code)) {
				return lang;
			}
		}
		return LangCode.Empty;
	}

	protected static boolean isQuery(AnalyzePurpose purpose)
	{
		return purpose == AnalyzePurpose.Query || purpose == AnalyzePurpose.StemQuery
			|| purpose == AnalyzePurpose.StrictQuery;
	}

	/**
	 * Indexing is served by the stem indexing factory and Query by the stem query one.
	 */
	protected AnalyzerFactoryInfo findFactory(AnalyzePurpose purpose)
	{
		AnalyzePurpose role = purpose == AnalyzePurpose.Indexing ? AnalyzePurpose.StemIndexing
			: purpose == AnalyzePurpose.Query ? AnalyzePurpose.StemQuery : purpose;
		for (AnalyzerFactoryInfo info : factories) {
			if (info.purpose == role) {
				return info;
			}
		}
		throw new IllegalArgumentException("No analyzer factory for the purpose: " + purpose);
	}

	protected AnalyzerFactory1c_Standard getFactoryObject(AnalyzerFactoryInfo info)
	{
		return factoryObjects.computeIfAbsent(info.factory, cls -> {
			try {
				return (AnalyzerFactory1c_Standard) cls.getDeclaredConstructor().newInstance();
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchMethodException e) {
				throw new IllegalStateException("Can not create the analyzer factory " + cls.getName(), e);
			}
		});
	}
}
