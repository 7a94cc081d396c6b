/*
 * Represents a named attribute range with string bounds, rendered in bracket syntax where each
 * bracket shows whether that bound is inclusive.
 */
package com.e1c.fts.query;

import com.e1c.base.IRange;
import com.e1c.base.RangeType;

import java.util.Objects;

public class RangeQuery extends TextQueryAbstract implements IRange<String> {

  public final String name;
  public final String lower;
  public final String upper;
  public final RangeType type;

  public RangeQuery(String name, String lower, String upper, RangeType rangeType) {
    // The name and both bounds must be non-null, but the range type may be null.
    this.name = Objects.requireNonNull(name);
    this.lower = Objects.requireNonNull(lower);
    this.upper = Objects.requireNonNull(upper);
    this.type = rangeType;
  }


  public static RangeQuery of(String attrName, String lower, String upper, RangeType type) {
    return new RangeQuery(attrName, lower, upper, type);
  }

  public RangeType type() {
    return type;
  }

  @Override
  public String start() {
    return lower;
  }

  @Override
  public String end() {
    return upper;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // A null type or an ExclusiveExclusive-style type gives braces on both sides; e.g.
    // InclusiveExclusive with price, 1, 5 renders as price:[1 TO 5}.
    final boolean loInc = type == RangeType.InclusiveExclusive || type == RangeType.InclusiveInclusive;
    final boolean upInc = type == RangeType.ExclusiveInclusive || type == RangeType.InclusiveInclusive;
    // The attribute name is written unescaped, while both bounds are escaped.
    sb.append(name);
    sb.append(':');
    sb.append(loInc ? '[' : '{');
    sb.append(TextQuery.escapeChars(lower));
    sb.append(" TO ");
    sb.append(TextQuery.escapeChars(upper));
    sb.append(upInc ? ']' : '}');
    return sb.toString();
  }



}
