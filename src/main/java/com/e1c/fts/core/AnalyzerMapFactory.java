/*
 * Creates analyzer maps for the Standard tokenizer or the decompose tokenizer. The first request
 * for a tokenizer kind builds a map from the matching factory class, with four analyzer roles over
 * every language that class supports, caches it and returns it. Later requests get a new
 * AnalyzerMap built from the cached one with the caller's default languages.
 */
package com.e1c.fts.core;

import com.e1c.base.MaybeNew;
import com.e1c.base.collection.IReadSet;
import com.e1c.base.locale.LangCode;
import com.e1c.core.Singleton;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.core.FtsTokenizer;
import com.e1c.fts.api.text.AnalyzerFactoryInfo;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Decompose;
import com.e1c.lucene.analysis.AnalyzerFactory1c_Standard;
import com.e1c.lucene.analysis.AnalyzerMap;
import com.e1c.lucene.analysis.IAnalyzerMap;
import com.e1c.meta.IsFactory;
import com.e1c.meta.NotNull;

import java.lang.reflect.InvocationTargetException;

@IsFactory
public class AnalyzerMapFactory {

    /**
     * One cached map per tokenizer kind; Standard uses the second, every other tokenizer the
     * first.
     */
    protected Singleton<AnalyzerMap> originalMap_forDecompose = new Singleton<>();
    protected Singleton<AnalyzerMap> originalMap_forStandard   = new Singleton<>();

    public AnalyzerMapFactory() {
    }

    public IAnalyzerMap createAnalyzerMap(FtsTokenizer tokenizer,
        @NotNull LangCode defaultLangForIndexing,
        @NotNull LangCode defaultLangForQueries) {

        Singleton<AnalyzerMap> original = this.getOriginalMap(tokenizer);
        MaybeNew<AnalyzerMap> map = original.getOrCreate(() -> {
            return createAnalyzerMapInternal(
                this.getAnalyzerFactory(tokenizer),
                defaultLangForIndexing,
                defaultLangForQueries
            );
        });
        // Only the call that built the map gets the cached instance itself, carrying that call's
        // defaults; every later call gets a new AnalyzerMap holding its own defaults.
        if (map.isNew) {
            return map.obj;
        }
        return new AnalyzerMap(map.obj, defaultLangForIndexing, defaultLangForQueries);
    }

    protected AnalyzerMap createAnalyzerMapInternal(Class<?> factory,
        @NotNull LangCode defaultLangForIndexing,
        @NotNull LangCode defaultLangForQueries) {

        IReadSet<LangCode> codeSet = this.getSupportedLangCodes(factory);
        LangCode[] codes = LineList.copy(codeSet).toArray(new LangCode[0]);
        // Strict and stem analyzers for indexing and for queries, all over the same language list
        // taken from the factory class.
        AnalyzerFactoryInfo[] factories = new AnalyzerFactoryInfo[] {
            AnalyzerFactoryInfo.forStrictIndexing(codes, factory),
            AnalyzerFactoryInfo.forStemIndexing(codes, factory),
            AnalyzerFactoryInfo.forStemQuery(codes, factory),
            AnalyzerFactoryInfo.forStrictQuery(codes, factory),
        };
        return new AnalyzerMap(factories, defaultLangForIndexing, defaultLangForQueries);
    }

    protected Singleton<AnalyzerMap> getOriginalMap(FtsTokenizer tokenizer) {
        if (tokenizer == FtsTokenizer.Standard) {
            return originalMap_forStandard;
        }
        return originalMap_forDecompose;
    }

    protected Class<?> getAnalyzerFactory(FtsTokenizer tokenizer) {
        if (tokenizer == FtsTokenizer.Standard) {
            return AnalyzerFactory1c_Standard.class;
        }
        return AnalyzerFactory1c_Decompose.class;
    }

    protected IReadSet<LangCode> getSupportedLangCodes(Class<?> factory) {
        try {
            // Calls the factory's static no-argument getSupportedLangCodes by reflection; the
            // result is cast unchecked, and reflection errors are wrapped into unchecked
            // exceptions.
            return (IReadSet<LangCode>)factory.getMethod("getSupportedLangCodes").invoke(null);
        } catch(IllegalAccessException | InvocationTargetException e) {
            throw ErrorTools.smartWrap(e);
        } catch(NoSuchMethodException e) {
            throw ErrorTools.smartWrap(e);
        }
    }
}
