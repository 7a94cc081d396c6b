/*
 * Lets a boxed query value act as a query itself; an empty box renders as an empty string.
 */
package com.e1c.fts.query;

import com.e1c.base.BoxedValue;
import com.e1c.fts.api.query.IBaseTextQuery;

public class BoxedQuery extends BoxedValue<IBaseTextQuery> implements IBaseTextQuery {

  public BoxedQuery(IBaseTextQuery query) {
    super(query);
  }

  @Override
  public String toString() {
    return value != null ? value.toString() : "";
  }

}
