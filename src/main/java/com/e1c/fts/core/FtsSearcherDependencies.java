/*
 * Bundles the suppliers of converters and factories that FtsSearcher calls into, through get(), on
 * each query.
 */
package com.e1c.fts.core;

import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.MayClose;
import com.e1c.core.convert.DirectConvertContainer;
import com.e1c.fts.api.search.ISearchQueryAdjusterFactory;
import com.e1c.fts.convert.IFieldToFtsAttrConverters;
import com.e1c.lucene.IConvertersFinderFactory;
import com.e1c.lucene.IFieldConvertersProvider;
import com.e1c.meta.Dto;

import java.util.function.Supplier;

import org.apache.lucene.search.Query;

@Dto
public class FtsSearcherDependencies
  extends
    SimpleDependencies<FtsSearcherDependencies> {

  //----------------
  public Supplier<IFieldToFtsAttrConverters> fieldToAttrConverters;
  public Supplier<IFieldConvertersProvider> valueConverters;
  public Supplier<DirectConvertContainer> textConverters;


  public Supplier<SearchEngineFactory> searchEngineFactory;
  /**
   * Called once per parsed query to build an adjuster for the current index list.
   */
  public Supplier<ISearchQueryAdjusterFactory<Query>> queryAdjusterFactory;
  public Supplier<IConvertersFinderFactory> convertersFinderFactory;

  @Override
  public void close() {
    // Only these four suppliers are passed to closeItems; the search engine factory and the
    // converters finder factory are not.
    MayClose.closeItems(
        textConverters,
        valueConverters,
        fieldToAttrConverters,
        queryAdjusterFactory
    );
  }
}
