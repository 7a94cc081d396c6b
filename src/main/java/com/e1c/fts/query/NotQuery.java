/*
 * Unary query over one operand, built with the "-" operator symbol.
 */
package com.e1c.fts.query;

import com.e1c.fts.api.query.IBaseTextQuery;

public class NotQuery extends UnaryQuery {
  public NotQuery(IBaseTextQuery operand) {
    super("-", true, operand);
  }
}
