/*
 * Base for queries that join a mutable operand list with one infix operator into a parenthesized
 * group.
 */
package com.e1c.fts.query;

import com.e1c.core.collection.LineList;
import com.e1c.core.text.Str;
import com.e1c.fts.api.query.IBaseTextQuery;

import java.util.Objects;

public abstract class BinaryQuery extends TextQueryAbstract {
  public final LineList<IBaseTextQuery> operands;
  public final String operator;

  public BinaryQuery(String operator) {
    this.operands = new LineList<>();
    this.operator = Objects.requireNonNull(operator);
  }

  @Override
  public String toString() {

    // An empty list renders as "" and one operand renders bare; two operands a and b with AND
    // render as (a AND b).
    if (operands.isEmpty()) {
      return "";
    }
    if (operands.size() == 1) {
      return operands.first().toString();
    }

    StringBuilder sb = new StringBuilder();
    sb.append('(');
    String delimiter = Str.concat(" ", operator, " ");
    Str.join(sb, delimiter, operands.iterator());
    sb.append(')');
    return sb.toString();
  }

}
