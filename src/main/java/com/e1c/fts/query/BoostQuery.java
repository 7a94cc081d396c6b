/*
 * Wraps one operand with a float weight and renders it as operand^factor.
 */
package com.e1c.fts.query;

import com.e1c.fts.api.query.IBaseTextQuery;

import java.util.Objects;

public class BoostQuery extends TextQueryAbstract {

  public final IBaseTextQuery operand;
  public final float factor;

  public BoostQuery(IBaseTextQuery operand, float factor) {
    super();
    this.operand = Objects.requireNonNull(operand);
    this.factor = factor;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Formatted to two decimals, with any comma swapped for a dot, so locales with a decimal comma
    // still give e.g. 1.50.
    String factorText = String.format("%.2f", factor).replace(',', '.');
    sb.append(operand.toString());
    sb.append('^');
    sb.append(factorText);
    return sb.toString();
  }

}
