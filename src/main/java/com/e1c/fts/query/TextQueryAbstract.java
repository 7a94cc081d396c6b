/*
 * Base for query nodes, giving each a fluent way to wrap itself in a boost, not or must query.
 */
package com.e1c.fts.query;

import com.e1c.fts.api.query.ITextQuery;

public abstract class TextQueryAbstract implements ITextQuery {

  public ITextQuery boost(float boost) {
    return new BoostQuery(this, boost);
  }

  public ITextQuery not() {
    return new NotQuery(this);
  }

  public ITextQuery must() {
    return new MustQuery(this);
  }

}
