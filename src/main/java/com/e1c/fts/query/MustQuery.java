/*
 * Unary query over one operand, built with the "+" operator symbol.
 */
package com.e1c.fts.query;

import com.e1c.fts.api.query.IBaseTextQuery;

public class MustQuery extends UnaryQuery {
  public MustQuery(IBaseTextQuery operand) {
    super("+", true, operand);
  }
}
