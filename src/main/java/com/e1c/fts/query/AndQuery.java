/*
 * Binary query that joins its operands with the AND operator.
 */
package com.e1c.fts.query;

public class AndQuery extends BinaryQuery {

  public AndQuery() {
    super("AND");
  }
}
