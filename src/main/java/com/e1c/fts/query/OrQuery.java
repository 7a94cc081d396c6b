/*
 * Binary query that joins its operands with the OR operator.
 */
package com.e1c.fts.query;

public class OrQuery extends BinaryQuery {

  public OrQuery() {
    super("OR");
  }

}
