package com.e1c.fts.query;

import com.e1c.core.text.Str;
import com.e1c.fts.api.query.IBaseTextQuery;
import com.e1c.fts.api.text.AdjustedTerm;

import java.util.Objects;

/**
 * Restricts a value to one attribute, e.g. title:word.
 */
public class AttrQuery extends TextQueryAbstract {

  public final String name;
  public final Object value;

  public AttrQuery(String name, Object value) {
    this.name = Objects.requireNonNull(name);
    this.value = Objects.requireNonNull(value);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append(':');
    // Queries, adjusted terms and escaped text are printed as they are. Any other value is
    // escaped, and text with spaces is grouped, e.g. title:(a b).
    if (value instanceof IBaseTextQuery || value instanceof AdjustedTerm || value instanceof EscapedText) {
      sb.append(value.toString());
    } else {
      String str = TextQuery.escapeChars(value.toString());
      if (Str.hasSpaces(str)) {
        sb.append('(');
        sb.append(str);
        sb.append(')');
      } else {
        sb.append(str);
      }
    }
    return sb.toString();
  }

}
