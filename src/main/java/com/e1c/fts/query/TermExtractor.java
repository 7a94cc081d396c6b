/*
 * Flattens a query tree into the alternative term sequences it can match, as a list of groups
 * where each group is one list of terms. Traversal carries the current groups down the tree:
 * single terms and phrase words are appended to every group, AND recurses in order, boost, must
 * and boxed queries unwrap, and OR forks the groups once per non-must operand. Other query kinds,
 * such as NOT and range queries, add nothing.
 */
package com.e1c.fts.query;

import com.e1c.core.collection.LineList;
import com.e1c.fts.api.query.IBaseTextQuery;

import java.util.Enumeration;
import java.util.List;

public class TermExtractor {

  public static List<List<String>> getTerms(IBaseTextQuery query) {
    LineList<List<String>> groups = new LineList<>();
    groups.add(new LineList<>());

    addTermsFromQuery(query, groups);

    // A query that yields no terms leaves the single seed group empty, and this is reported as an
    // empty result.
    if (groups.size() == 1 && groups.first().isEmpty()) {
      return new LineList<>();
    }

    return groups;
  }

  public static void addTermsFromQuery(IBaseTextQuery query, List<List<String>> groups) {
    if (query instanceof TermQuery) {
      addTerm(((TermQuery)query).term.toString(), groups);
    } else if (query instanceof AndQuery) {
      addTermsFromAndQuery((AndQuery)query, groups);
    } else if (query instanceof OrQuery) {
      addTermsFromOrQuery((OrQuery)query, groups);
    } else if (query instanceof PhraseQuery) {
      addTermsFromPhraseQuery((PhraseQuery)query, groups);
    } else if (query instanceof BoostQuery) {
      addTermsFromQuery(((BoostQuery)query).operand, groups);
    } else if (query instanceof MustQuery) {
      addTermsFromQuery(((MustQuery)query).operand, groups);
    } else if (query instanceof BoxedQuery) {
      addTermsFromQuery(((BoxedQuery)query).value, groups);
    }
  }

  public static void addTermsFromAndQuery(AndQuery query, List<List<String>> groups) {
    for (IBaseTextQuery q : query.operands) {
      addTermsFromQuery(q, groups);
    }
  }

  public static void addTermsFromOrQuery(OrQuery query, List<List<String>> groups) {
    List<List<String>> newGroups = new LineList<>();

    for (IBaseTextQuery q : query.operands) {
      // Must operands are appended to every existing group before forking, so each branch contains
      // them; e.g. groups [[a]] with OR(+b, c, d) yield [[a,b,c],[a,b,d]].
      if (q instanceof MustQuery) {
        addTermsFromQuery(q, groups);
      }
    }

    for (IBaseTextQuery q : query.operands) {
      if (! (q instanceof MustQuery)) {
        List<List<String>> groupsCopy = copyGroups(groups);
        addTermsFromQuery(q, groupsCopy);
        newGroups.addAll(groupsCopy);
      }
    }

    // Replacing in place keeps the caller's list reference; when there are no non-must operands,
    // this leaves the groups empty.
    groups.clear();
    groups.addAll(newGroups);
  }

  public static void addTermsFromPhraseQuery(PhraseQuery query, List<List<String>> groups) {
    Enumeration<Object> en = query.terms.getEnumeration();
    while (en.hasMoreElements()) {
      Object term = en.nextElement();
      addTerm(term.toString(), groups);
    }
  }

  public static void addTerm(String term, List<List<String>> groups) {
    for (List<String> group : groups) {
      group.add(term);
    }
  }

  public static List<List<String>> copyGroups(List<List<String>> groups) {
    List<List<String>> result = new LineList<>(groups.size());

    for (List<String> group : groups) {
      result.add(new LineList<>(group));
    }

    return result;
  }

}
