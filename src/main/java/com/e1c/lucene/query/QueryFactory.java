package com.e1c.lucene.query;

import com.e1c.base.RangeType;
import com.e1c.base.collection.ILineList;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.LineList;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.lucene.document.BinaryPoint;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.spans.SpanMultiTermQueryWrapper;
import org.apache.lucene.search.spans.SpanNearQuery;
import org.apache.lucene.search.spans.SpanQuery;
import org.apache.lucene.search.spans.SpanTermQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Builds Lucene queries for index values of the types the field converters produce: numbers and
 * dates as points (Short and Byte as int points, dates as long points of epoch milliseconds),
 * byte arrays as binary points, text as terms and phrases.
 */
@Threadsafe
@Stateless
public class QueryFactory {

	/**
	 * A query matching the value exactly; a list of terms (several terms of one string) gives a
	 * phrase. Null for a null value or a value of an unsupported type.
	 */
	@ReturnNull
	public Query newExactQuery(String field, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return new TermQuery(new Term(field, (String)value));
		}
		if (value instanceof List) {
			PhraseQuery.Builder builder = new PhraseQuery.Builder();
			for (Object term : (List<?>)value) {
				builder.add(new Term(field, term.toString()));
			}
			return builder.build();
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return new IntExactQuery(field, ((Number)value).intValue());
		}
		if (value instanceof Long) {
			return new LongExactQuery(field, (Long)value);
		}
		if (value instanceof Float) {
			return new FloatExactQuery(field, (Float)value);
		}
		if (value instanceof Double) {
			return new DoubleExactQuery(field, (Double)value);
		}
		if (value instanceof BigInteger) {
			return new BigIntegerExactQuery(field, (BigInteger)value);
		}
		if (value instanceof BigDecimal) {
			return new BigDecimalExactQuery(field, (BigDecimal)value);
		}
		if (value instanceof Date) {
			return new DateExactQuery(field, (Date)value);
		}
		if (value instanceof IDateTime) {
			return new DateTimeExactQuery(field, (IDateTime)value);
		}
		if (value instanceof Boolean) {
			return new IntExactQuery(field, ((Boolean)value) ? 1 : 0);
		}
		if (value instanceof byte[]) {
			return BinaryPoint.newExactQuery(field, (byte[])value);
		}
		if (value instanceof BytesRef) {
			return BinaryPoint.newExactQuery(field, BytesRef.deepCopyOf((BytesRef)value).bytes);
		}
		return null;
	}

	/**
	 * A range over one-dimensional bounds; the element type of the arrays selects the query (a
	 * null element is an open end). Null when the type is not supported or the arrays are not
	 * one-dimensional.
	 */
	@ReturnNull
	public Query newRangeQuery(String field, Object[] lower, Object[] upper, RangeType rangeType) {
		if (lower.length != 1 || upper.length != 1) {
			return null;
		}
		boolean incLower = rangeType == RangeType.InclusiveInclusive || rangeType == RangeType.InclusiveExclusive;
		boolean incUpper = rangeType == RangeType.InclusiveInclusive || rangeType == RangeType.ExclusiveInclusive;
		Object lo = lower[0];
		Object up = upper[0];
		Class<?> type = lower.getClass().getComponentType();
		if (type == Integer.class || type == Short.class || type == Byte.class) {
			return IntRangeQuery.newRange(field, intValue(lo), intValue(up), incLower, incUpper);
		}
		if (type == Long.class) {
			return LongRangeQuery.newRange(field, (Long)lo, (Long)up, incLower, incUpper);
		}
		if (type == Float.class) {
			return FloatRangeQuery.newRange(field, (Float)lo, (Float)up, incLower, incUpper);
		}
		if (type == Double.class) {
			return DoubleRangeQuery.newRange(field, (Double)lo, (Double)up, incLower, incUpper);
		}
		if (type == BigInteger.class) {
			return BigIntegerRangeQuery.newRange(field, (BigInteger)lo, (BigInteger)up, incLower, incUpper);
		}
		if (type == BigDecimal.class) {
			return BigDecimalRangeQuery.newRange(field, (BigDecimal)lo, (BigDecimal)up, incLower, incUpper);
		}
		if (Date.class.isAssignableFrom(type)) {
			return DateRangeQuery.newRange(field, (Date)lo, (Date)up, incLower, incUpper);
		}
		if (IDateTime.class.isAssignableFrom(type)) {
			return DateTimeRangeQuery.newRange(field, (IDateTime)lo, (IDateTime)up, incLower, incUpper);
		}
		if (type == String.class) {
			return TermRangeQuery.newStringRange(field, (String)lo, (String)up, incLower, incUpper);
		}
		if (type == byte[].class) {
			return newBinaryRange(field, (byte[])lo, (byte[])up, incLower, incUpper);
		}
		return null;
	}

	/**
	 * Both bounds are needed and must have the same length.
	 */
	@ReturnNull
	protected Query newBinaryRange(String field, byte[] lower, byte[] upper, boolean incLower, boolean incUpper) {
		if (lower == null || upper == null || lower.length != upper.length) {
			return null;
		}
		byte[] lo = lower.clone();
		byte[] up = upper.clone();
		boolean empty = false;
		if (!incLower) {
			empty = !SortableBytes.increment(lo);
		}
		if (!incUpper) {
			empty |= !SortableBytes.decrement(up);
		}
		if (empty) {
			// any lower bound above the upper one matches nothing
			Arrays.fill(lo, (byte)0xFF);
			Arrays.fill(up, (byte)0);
		}
		return BinaryPoint.newRangeQuery(field, lo, up);
	}

	protected static Integer intValue(Object value) {
		return value == null ? null : ((Number)value).intValue();
	}

	/**
	 * The adjusted terms the reader makes of the text, in order; terms with empty adjusted text
	 * are left out.
	 */
	public ILineList<String> splitToTerms(ITermReader termReader, String text) {
		ILineList<AdjustedTerm> terms = termReader.getTerms(text);
		LineList<String> result = new LineList<>(terms.size());
		for (AdjustedTerm term : terms) {
			if (!term.adjusted.isEmpty()) {
				result.add(term.adjusted);
			}
		}
		return result;
	}

	public Query newBooleanQuery(BooleanClause.Occur occur, List<Query> queries) {
		BooleanQuery.Builder builder = new BooleanQuery.Builder();
		for (Query query : queries) {
			builder.add(query, occur);
		}
		return builder.build();
	}

	public Query combineShouldQueries(List<Query> queries) {
		return newBooleanQuery(BooleanClause.Occur.SHOULD, queries);
	}

	public Query combineShouldQueries(Query[] queries) {
		return newBooleanQuery(BooleanClause.Occur.SHOULD, List.of(queries));
	}

	public Query combineMustQueries(List<Query> queries) {
		return newBooleanQuery(BooleanClause.Occur.MUST, queries);
	}

	public Query boostQuery(Query query, float boost) {
		return new BoostQuery(query, boost);
	}

	/**
	 * The parts in order, at most slop positions apart. Each part must be a term or a multi-term
	 * query (prefix, wildcard and the like) of one and the same field; otherwise null.
	 */
	@ReturnNull
	public Query newSpanNearQuery(List<Query> parts, int slop) {
		if (parts.isEmpty()) {
			return null;
		}
		SpanQuery[] spans = new SpanQuery[parts.size()];
		String field = null;
		for (int i = 0; i < spans.length; i++) {
			SpanQuery span = toSpanQuery(parts.get(i));
			if (span == null || (field != null && !field.equals(span.getField()))) {
				return null;
			}
			field = span.getField();
			spans[i] = span;
		}
		if (spans.length == 1) {
			return spans[0];
		}
		return new SpanNearQuery(spans, slop, true);
	}

	@ReturnNull
	protected SpanQuery toSpanQuery(Query query) {
		if (query instanceof SpanQuery) {
			return (SpanQuery)query;
		}
		if (query instanceof TermQuery) {
			return new SpanTermQuery(((TermQuery)query).getTerm());
		}
		if (query instanceof MultiTermQuery) {
			return new SpanMultiTermQueryWrapper<>((MultiTermQuery)query);
		}
		return null;
	}
}
