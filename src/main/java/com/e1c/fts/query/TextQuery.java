/*
 * Free-text query plus the shared escaping helpers used by the other query classes. Rendering
 * escapes the text unless it is EscapedText, and wraps the result in parentheses when
 * Str.hasSpaces reports spaces. escapeChars puts a backslash before each special character,
 * unescapeChars removes such backslashes, and splitToTerms breaks text at special characters and
 * whitespace.
 */
package com.e1c.fts.query;

import com.e1c.base.text.CharPredicate;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.Str;

import java.io.IOException;
import java.util.Objects;

public class TextQuery extends TextQueryAbstract {

  public final Object text;


  public TextQuery(Object text) {
    this.text = Objects.requireNonNull(text);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    String str = "";

    if (text instanceof EscapedText) {
      str = text.toString();
    } else {
      str = escapeChars(text.toString());
    }

    if (Str.hasSpaces(str)) {
      sb.append('(');
      sb.append(str);
      sb.append(')');
    } else {
      sb.append(str);
    }

    return sb.toString();
  }

  public static String escapeChars(String text) {
    return escapeChars(new StringBuilder(), text).toString();
  }

  public static String unescapeChars(String text) {
    return unescapeChars(new StringBuilder(), text).toString();
  }

  /**
   * Each backslash is dropped and the character after it is kept literally, so a\+b becomes a+b
   * and a double backslash becomes one.
   */
  public static Appendable unescapeChars(Appendable builder, String text) {

    if (text == null) {
      return builder;
    }

    int len = text.length();

    for (int i = 0; i < len; i++) {
      char ch = text.charAt(i);
      try {
        if (ch == '\\') {

          // A trailing backslash is dropped
          i++;
          if (i >= len) {
            return builder;
          }

          ch = text.charAt(i);
        }

        builder.append(ch);

      } catch (IOException e) {
        // Appendable.append declares IOException even for StringBuilder, so the error is wrapped
        // and thrown without a checked throws clause.
        throw ErrorTools.smartWrap(e);
      }
    }

    return builder;
  }

  public static Appendable escapeChars(Appendable builder, String text) {
    return escapeChars(builder, text, 0, TextQuery::isEscapeChar);
  }

  /**
   * Characters from start onward are copied, and each one the predicate accepts gets a backslash
   * in front; null text appends nothing. E.g. a:b with isEscapeChar gives a\:b.
   */
  public static Appendable escapeChars(
    Appendable builder,
    String text,
    int start,
    CharPredicate escape)  {

    if (text == null) {
      return builder;
    }

    int len = text.length();

    for (int i = start; i < len; i++) {
      char ch = text.charAt(i);
      try {
        if (escape.test(ch)) {
          builder.append('\\');
        }
        builder.append(ch);
      } catch (IOException e) {
        throw ErrorTools.smartWrap(e);
      }
    }

    return builder;
  }

  public static LineList<String> splitToTerms(String text) {
    return Str.split(text, TextQuery::isTermSeparator);
  }

  /**
   * A term boundary is any escape character or any whitespace.
   */
  public static boolean isTermSeparator(char ch) {
    return isEscapeChar(ch) || Character.isWhitespace(ch);
  }

  public static boolean isEscapeChar(char ch) {
    switch (ch) {
      case '!':
      case '*':
      case '?':
      case ':':
      case '\\':
      case '^':
      case '|':
      case '[':
      case ']':
      case '{':
      case '}':
      case '"':
      case '&':
      case '(':
      case ')':
      case '+':
      case '-':
      case '~':
        return true;
      default:
        return false;
    }
  }

}
