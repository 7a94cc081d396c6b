/*
 * Rebuilds Lucene queries with their field names mapped through the caller's function, recursing
 * into boolean clauses and boost wrappers so that every nested leaf query is renamed too. Leaf
 * terms go through the Term overload, so a subclass can change how a term is moved. Query kinds
 * not handled here, including point ranges that are not typed, come back unchanged with their old
 * fields.
 */
package com.e1c.lucene.query;

import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;

import java.util.function.Function;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

@Threadsafe
@Stateless
public class QueryTools {

	/**
	 * A copy of the query whose fields are renamed by the function, boolean and boost queries
	 * walked through. Queries of other kinds are returned as they are.
	 */
	public Query replaceField(Query query, Function<String, String> replace) {
		if (query instanceof TypedRangeQuery) {
			TypedRangeQuery<?> q = (TypedRangeQuery<?>)query;
			String field = replace.apply(q.getField());
			// When the function keeps the field, the same instance is returned; otherwise the
			// typed bounds travel with the query through withField.
			return field.equals(q.getField()) ? q : q.withField(field);
		}
		if (query instanceof TermQuery) {
			return new TermQuery(replaceField(((TermQuery)query).getTerm(), replace));
		}
		if (query instanceof PhraseQuery) {
			PhraseQuery q = (PhraseQuery)query;
			PhraseQuery.Builder builder = new PhraseQuery.Builder();
			builder.setSlop(q.getSlop());
			Term[] terms = q.getTerms();
			int[] positions = q.getPositions();
			for (int i = 0; i < terms.length; i++) {
				// Each term keeps its own position, so gaps between phrase words stay as they
				// were, and the slop is copied before the terms are added.
				builder.add(replaceField(terms[i], replace), positions[i]);
			}
			return builder.build();
		}
		if (query instanceof PrefixQuery) {
			return new PrefixQuery(replaceField(((PrefixQuery)query).getPrefix(), replace));
		}
		if (query instanceof WildcardQuery) {
			return new WildcardQuery(replaceField(((WildcardQuery)query).getTerm(), replace));
		}
		if (query instanceof TermRangeQuery) {
			TermRangeQuery q = (TermRangeQuery)query;
			// Unlike the typed range, this always builds a new query, even when the field name
			// does not change.
			return new TermRangeQuery(replace.apply(q.getField()), q.getLowerTerm(), q.getUpperTerm(),
				q.includesLower(), q.includesUpper());
		}
		if (query instanceof BooleanQuery) {
			BooleanQuery q = (BooleanQuery)query;
			BooleanQuery.Builder builder = new BooleanQuery.Builder();
			// The minimum-should-match count is copied first so it still applies to the renamed
			// clauses, and each clause keeps its occur flag.
			builder.setMinimumNumberShouldMatch(q.getMinimumNumberShouldMatch());
			for (BooleanClause clause : q.clauses()) {
				builder.add(replaceField(clause.getQuery(), replace), clause.getOccur());
			}
			return builder.build();
		}
		if (query instanceof BoostQuery) {
			BoostQuery q = (BoostQuery)query;
			return new BoostQuery(replaceField(q.getQuery(), replace), q.getBoost());
		}
		return query;
	}

	protected Term replaceField(Term term, Function<String, String> replace) {
		return new Term(replace.apply(term.field()), term.bytes());
	}
}
