/*
 * Factory that builds query trees from arbitrary values, turning each value into text before
 * creating terms, phrases and ranges. Text conversion uses the supplied converter registry when
 * there is one and falls back to toString; the combinator methods only wrap queries that are
 * already built.
 */
package com.e1c.fts.query;

import com.e1c.base.RangeType;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.convert.INeedTextConvert;
import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.core.collection.LineList;
import com.e1c.core.text.Str;
import com.e1c.fts.api.query.IBaseTextQuery;
import com.e1c.fts.api.query.ITextQuery;
import com.e1c.meta.Immutable;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

@Immutable
public class TextQueryBuilder {

  /**
   * May be null, in which case values are converted with toString only.
   */
  protected final Supplier<INeedTextConvert> converters;

  public TextQueryBuilder() {
    this(null);
  }

  public TextQueryBuilder(Supplier<INeedTextConvert> converters) {
    this.converters = converters;
  }

  /**
   * Each value is converted and split at single spaces into phrase terms; empty values are
   * skipped, and null is returned when no terms remain. E.g. the values "a b" and 5 give the terms
   * a, b, 5.
   */
  public ITextQuery phrase(List<?> terms) {
    LineList<Object> strTerms = new LineList<>(terms.size());

    for (int i = 0; i < terms.size(); i++) {
      String strTerm = valueToString(terms.get(i));
      if (Str.isEmpty(strTerm)) continue;
      Enumeration<String> subTerms = Str.lazySplit(strTerm, ' ');
      while (subTerms.hasMoreElements()) {
        String term = subTerms.nextElement();
        strTerms.add(term);
      }
    }

    if (strTerms.size() == 0) {
      return null;
    } else {
      return new PhraseQuery(strTerms);
    }
  }

  public ITextQuery phrase(String rawPhrase) {
    return PhraseQuery.parse(rawPhrase);
  }

  public ITextQuery phrase(Object... terms) {
    return phrase(Arrays.asList(terms));
  }

  public ITextQuery and(IBaseTextQuery... items) {
    AndQuery q = new AndQuery();
    q.operands.addAll(items);
    return q;
  }

  public ITextQuery and(List<IBaseTextQuery> items) {
    AndQuery q = new AndQuery();
    q.operands.addAll(items);
    return q;
  }

  public ITextQuery or(IBaseTextQuery... items) {
    OrQuery q = new OrQuery();
    q.operands.addAll(items);
    return q;
  }

  /**
   * Defaults to a range that is inclusive at both ends.
   */
  public IBaseTextQuery range(String attr, Object lower, Object upper) {
    return range(attr, lower, upper, RangeType.InclusiveInclusive);
  }

  public ITextQuery range(String attr, Object lower, Object upper, RangeType type) {
    // Null bounds become empty strings through valueToString, so the null checks in RangeQuery do
    // not reject them.
    final String sLo = valueToString(lower);
    final String sUp = valueToString(upper);
    return RangeQuery.of(attr, sLo, sUp, type);
  }

  public ITextQuery term(Object term) {

    final String str = valueToString(term);

    // Null or empty values give null instead of a query, and text with spaces is rejected.
    if (Str.isEmpty(str)) {
      return null;
    } else if (Str.hasSpaces(str)) {
      throw new IllegalArgumentException("The argument 'term' can not contains whitespaces.");
    } else {
      return new TermQuery(str);
    }
  }

  public ITextQuery must(IBaseTextQuery query) {
    return new MustQuery(query);
  }

  public ITextQuery not(IBaseTextQuery query) {
    return new NotQuery(query);
  }

  public ITextQuery boost(IBaseTextQuery query, float boost) {
    return new BoostQuery(query, boost);
  }

  /**
   * Strings pass through unchanged. With converters, the text converter for the value's class is
   * used, falling back to toString when ObjectNotFoundException is thrown. Null values and null
   * conversion results become empty strings.
   */
  public String valueToString(Object value) {
    if (value instanceof String) {
      return (String)value;
    }

    if (converters == null || value == null) {
      return value != null ? value.toString() : "";
    }

    try {
      final IDirectConvert converter = converters.get().toText(value.getClass());
      Object str = converter.convert(value);
      return str != null ? str.toString() : "";
    } catch (ObjectNotFoundException e) {
      return value != null ? value.toString() : "";
    }
  }

}
