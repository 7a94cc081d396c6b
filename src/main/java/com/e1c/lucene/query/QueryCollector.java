/*
 * Walks a Lucene query tree and gathers the names of the fields its leaf queries refer to.
 * getFields starts a fresh set and collectFields recurses through boolean, boost, constant-score
 * and disjunction-max wrappers, adding the field of each term, phrase, multi-phrase, synonym,
 * multi-term, point-range or span leaf. A query of any other type adds nothing and is not
 * descended into. The class holds no state, so one instance can serve many threads.
 */
package com.e1c.lucene.query;

import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;

import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SynonymQuery;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.spans.SpanQuery;

/**
 * Collects what a query refers to.
 */
@Threadsafe
@Stateless
public class QueryCollector {

	/**
	 * The names of the fields the query searches, as a new changeable set.
	 */
	public Set<String> getFields(Query query) {
		// A set, so a field used by several leaves, such as two term queries on "title", appears
		// once.
		Set<String> fields = new HashSet<>();
		collectFields(query, fields);
		return fields;
	}

	protected void collectFields(Query query, Set<String> fields) {
		if (query instanceof BooleanQuery) {
			// Clauses of every occur are followed, MUST_NOT included, so fields of excluded
			// clauses are collected too.
			for (BooleanClause clause : ((BooleanQuery)query).clauses()) {
				collectFields(clause.getQuery(), fields);
			}
		} else if (query instanceof BoostQuery) {
			collectFields(((BoostQuery)query).getQuery(), fields);
		} else if (query instanceof ConstantScoreQuery) {
			collectFields(((ConstantScoreQuery)query).getQuery(), fields);
		} else if (query instanceof DisjunctionMaxQuery) {
			for (Query q : ((DisjunctionMaxQuery)query).getDisjuncts()) {
				collectFields(q, fields);
			}
		} else if (query instanceof TermQuery) {
			fields.add(((TermQuery)query).getTerm().field());
		} else if (query instanceof PhraseQuery) {
			for (Term term : ((PhraseQuery)query).getTerms()) {
				fields.add(term.field());
			}
		} else if (query instanceof MultiPhraseQuery) {
			// Each position may hold several alternative terms; every one of them is taken.
			for (Term[] terms : ((MultiPhraseQuery)query).getTermArrays()) {
				for (Term term : terms) {
					fields.add(term.field());
				}
			}
		} else if (query instanceof SynonymQuery) {
			for (Term term : ((SynonymQuery)query).getTerms()) {
				fields.add(term.field());
			}
		} else if (query instanceof MultiTermQuery) {
			// Prefix, wildcard, fuzzy, regexp and term-range queries land here with their single
			// field.
			fields.add(((MultiTermQuery)query).getField());
		} else if (query instanceof PointRangeQuery) {
			fields.add(((PointRangeQuery)query).getField());
		} else if (query instanceof SpanQuery) {
			String field = ((SpanQuery)query).getField();
			// A span query may report a null field; it is skipped so the set holds names only.
			if (field != null) {
				fields.add(field);
			}
		}
	}
}
