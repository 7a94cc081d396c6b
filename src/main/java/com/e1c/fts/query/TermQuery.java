/*
 * Single-term query that escapes plain term text when rendered, but outputs AdjustedTerm and
 * EscapedText values as they are.
 */
package com.e1c.fts.query;

import com.e1c.fts.api.text.AdjustedTerm;

import java.util.Objects;

public class TermQuery extends TextQueryAbstract {

  public final Object term;

  public TermQuery(Object term) {
    this.term = Objects.requireNonNull(term);
  }

  @Override
  public String toString() {
    if (term instanceof AdjustedTerm) {
      return term.toString();
    } else if (term instanceof EscapedText) {
      return term.toString();
    } else {
      return TextQuery.escapeChars(term.toString());
    }
  }


}
