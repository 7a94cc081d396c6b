/*
 * Models a quoted phrase as a list of terms of mixed types, rendered as space-joined terms inside
 * double quotes. Every constructor form ends in the one taking a read-only list, and parse splits
 * raw text at whitespace and query special characters.
 */
package com.e1c.fts.query;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.text.Str;
import com.e1c.fts.api.text.AdjustedTerm;

import java.util.List;
import java.util.Objects;

public class PhraseQuery extends TextQueryAbstract {

  public final IReadList<Object> terms;

  public PhraseQuery(IReadList<Object> terms) {
    this.terms = Objects.requireNonNull(terms);
  }

  public PhraseQuery() {
    this((IReadList<Object>)new LineList<Object>());
  }

  public PhraseQuery(ILineList<Object> terms) {
    this((IReadList<Object>)terms);
  }

  public PhraseQuery(List<Object> terms) {
    this(ReadList.of(terms));
  }

  public PhraseQuery(Object... terms) { this(ReadList.of(terms)); }

  public static PhraseQuery parse(String rawPhrase) {
    LineList<String> terms = TextQuery.splitToTerms(rawPhrase);
    return new PhraseQuery((IReadList)terms);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('\"');
    Str.join(sb, " ", terms.getEnumeration(), this::termToString);
    sb.append('\"');
    return sb.toString();
  }

  /**
   * AdjustedTerm, EscapedText and TermQuery terms are rendered as they are, a null term gives an
   * empty string, and any other object has its text escaped.
   */
  public String termToString(Object term) {
    if (term == null) {
      return "";
    } else if (term instanceof AdjustedTerm) {
      return term.toString();
    } else if (term instanceof EscapedText) {
      return term.toString();
    } else if (term instanceof TermQuery) {
      return term.toString();
    } else {
      return TextQuery.escapeChars(term.toString());
    }
  }

}
