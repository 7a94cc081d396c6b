/*
 * Marks text as already escaped, so the term, phrase and text queries output it without escaping.
 */
package com.e1c.fts.query;

import java.util.Objects;

public class EscapedText {

  public final CharSequence text;

  public EscapedText(CharSequence text) {
    this.text = Objects.requireNonNull(text);
  }

  @Override
  public String toString() {
    return text.toString();
  }

}
