package com.e1c.fts.query;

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
    // Queries and adjusted terms are printed as they are, any other value as free text, e.g.
    // title:(a b).
    boolean asIs = value instanceof IBaseTextQuery || value instanceof AdjustedTerm;
    return name + ':' + (asIs ? value : new TextQuery(value));
  }

}
