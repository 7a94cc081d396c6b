/*
 * Rewrites a parsed Lucene query so that each field the user named is searched through its typed
 * index fields with values converted to each field's type. adjustQuery dispatches on the query
 * class, and boolean queries recurse clause by clause. Each leaf handler passes a per-field lambda
 * to buildQuery. buildQuery asks the converters finder for the typed field names and their
 * FieldConverters, applies the lambda to each entry, and ORs the results. A FieldConverters pair
 * turns query text into the original value (textToOriginal) and that value into the indexed value
 * (originalToLucene), whose target type picks the Lucene query class.
 */
package com.e1c.lucene;

import com.e1c.base.IKeyValue;
import com.e1c.base.RangeType;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.En;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.Str;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsParseException;
import com.e1c.fts.api.search.ISearchQueryAdjuster;
import com.e1c.lucene.document.BytesRefTools;
import com.e1c.lucene.document.PointTools;
import com.e1c.lucene.query.BigDecimalExactQuery;
import com.e1c.lucene.query.BigDecimalRangeQuery;
import com.e1c.lucene.query.BigIntegerExactQuery;
import com.e1c.lucene.query.BigIntegerRangeQuery;
import com.e1c.lucene.query.DateExactQuery;
import com.e1c.lucene.query.DateRangeQuery;
import com.e1c.lucene.query.DateTimeExactQuery;
import com.e1c.lucene.query.DateTimeRangeQuery;
import com.e1c.lucene.query.DoubleExactQuery;
import com.e1c.lucene.query.DoubleRangeQuery;
import com.e1c.lucene.query.FloatExactQuery;
import com.e1c.lucene.query.FloatRangeQuery;
import com.e1c.lucene.query.IntExactQuery;
import com.e1c.lucene.query.IntRangeQuery;
import com.e1c.lucene.query.LongExactQuery;
import com.e1c.lucene.query.LongRangeQuery;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.lucene.query.QueryTools;
import com.e1c.lucene.query.TypedRangeQuery;
import com.e1c.meta.Fast;
import com.e1c.meta.PassNull;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.lucene.document.BinaryPoint;
import org.apache.lucene.index.PointValues;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PointRangeQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.util.BytesRef;

/**
 * Класс для подготовки/преобразования {@link Query запроса поиска}Lucene
 *
 */
public class SearchQueryAdjuster implements ISearchQueryAdjuster<Query> {

    /**
     * Maps a field name from the query to a list of pairs, each a typed index field name and its
     * converters; an empty or null list leaves the query unchanged.
     */
    protected final IConvertersFinder findConverters;

    /**
     * Builds typed range queries from converted bounds and combines per-field alternatives into
     * one SHOULD query.
     */
    protected final QueryFactory queryFactory = new QueryFactory();

    /**
     * Used to rebuild a typed range query with only its field name swapped.
     */
    protected final QueryTools queryTools = new QueryTools();

    @Fast
    public SearchQueryAdjuster(IConvertersFinder findConverters) {
        // Rejects a null finder here, since every leaf adjustment calls it through buildQuery.
        this.findConverters = Objects.requireNonNull(findConverters);
    }

    /**
     * Dispatches on the runtime class of the query. Boolean queries recurse into their clauses,
     * leaf types get their own handler, and any other query class is returned unchanged.
     */
    @Override
    public Query adjustQuery(Query query) {
        // The TypedRangeQuery branch is kept ahead of the PointRangeQuery branch so typed range
        // queries reach the overload that converts typed bounds.
        if (query instanceof BooleanQuery) {
            return adjustBoolQuery((BooleanQuery) query);
        }
        else if (query instanceof TermRangeQuery) { // проверить вхождение типа поля в преобразователи
            return adjustRangeQuery((TermRangeQuery) query);

        } else if (query instanceof TermQuery) {
            return adjustTermQuery((TermQuery) query);
        }
        else if (query instanceof PhraseQuery) {
            return adjustPhraseQuery((PhraseQuery) query);
        }

        else if (query instanceof TypedRangeQuery) {
            return adjustPointRangeQuery((TypedRangeQuery) query);
        }

        else if (query instanceof PointRangeQuery) {
            return adjustPointRangeQuery((PointRangeQuery) query);
        }

        else if (query instanceof WildcardQuery) {
            return adjustWildcardQuery((WildcardQuery) query);
        }
        else if (query instanceof PrefixQuery) {
            return adjustPrefixQuery((PrefixQuery) query);
        }
        return query;
    }

    /**
     * Only string-indexed fields can take a prefix, so any other target type throws. buildQuery
     * rethrows through ErrorTools.smartWrap, so one non-string typed field aborts the whole
     * adjustment.
     */
    public Query adjustPrefixQuery(PrefixQuery query) {
        Term t = query.getPrefix();
        String fieldName = t.field();
        return buildQuery(query, fieldName, (typedFieldName, converters) -> {
            Class<?> luceneType = converters.originalToLucene.getTargetType();
            if (luceneType == String.class) {
                return new PrefixQuery(new Term(typedFieldName, t.text()));
            }
            else {
                throw new FtsParseException("Unsupported term type: " + luceneType);
            }
        });
    }

    /**
     * Same rule as the prefix case: the pattern text is copied verbatim onto each string-typed
     * field, and a non-string field throws.
     */
    public Query adjustWildcardQuery(WildcardQuery query) {
        Term t = query.getTerm();
        String fieldName = t.field();
        return buildQuery(query, fieldName, (typedFieldName, converters) -> {
            Class<?> luceneType = converters.originalToLucene.getTargetType();
            if (luceneType == String.class) {
                Term newTerm = new Term(typedFieldName, t.text());
                return new WildcardQuery(newTerm);
            }
            else {
                throw new FtsParseException("Unsupported term type: " + luceneType);
            }
        });
    }

    /**
     * Handles range queries that already carry typed bounds, so only originalToLucene is applied
     * and textToOriginal is skipped.
     */
    public Query adjustPointRangeQuery(TypedRangeQuery query) {
        String fieldName = query.getField();

        // Построим запрос для поиска поля и преобразуем для найденного типа:
        return buildQuery(query, fieldName, (typedFieldName, converters) -> {
            // рекурсия остановлена
            if (typedFieldName.equals(fieldName)) {
                // A converter entry whose typed field equals the queried field yields the query
                // itself. buildQuery then collapses identical instances through its identity map.
                return query;
            }

            Class<?> targetType = converters.originalToLucene.getTargetType();
            Class<?> rangeType = query.getRangeType();

            // Функция замены поля для случаев когда тип поиска и тип поля совпадают
            Function<String, String> replaceField = fn -> typedFieldName.equals(fn) ? fn : typedFieldName;

            // Если тип диапазона совпадает с типом найденого поля, просто заменим поле в запросе:
            if (rangeType == targetType) {
                // Equal types need no value conversion; only the field name is replaced.
                return queryTools.replaceField(query, replaceField);
            }

            // Иначе нам потребуется конвертировать тип запроса:
            Object[] oldLo = query.getTypedLowerPoint();
            Object[] oldHi = query.getTypedUpperPoint();
            // The arrays are created with the target class as component type, so the factory
            // receives bounds of the indexed type. For example, Integer bounds 5 and 10 on a field
            // indexed as Long become Long 5 and Long 10.
            Object[] newLo = (Object[]) Array.newInstance(targetType, 1);
            Object[] newHi = (Object[]) Array.newInstance(targetType, 1);

            for (int i = 0; i < oldLo.length; i++) {
                newLo[i] = convert(oldLo[i], converters.originalToLucene);
            }
            for (int i = 0; i < oldHi.length; i++) {
                newHi[i] = convert(oldHi[i], converters.originalToLucene);
            }

            // The rebuilt range is always inclusive on both ends, whatever the original range
            // type.
            Query result = queryFactory.newRangeQuery(typedFieldName, newLo, newHi, RangeType.InclusiveInclusive);
            // When the factory has no query for the target type, the typed query is kept as it
            // was.
            if (result == null) {
                return query;
            }
            return result;
        });
    }

    /**
     * Handles plain point ranges. Only fields indexed as byte[] are rebuilt; every other target
     * type keeps the original query.
     */
    public Query adjustPointRangeQuery(PointRangeQuery query) {
        String fieldName = query.getField();

        // Построим запрос поиска для всех полей для найденного типа:
        return buildQuery(query, fieldName, (typedFieldName, converters) -> {
            // рекурсия остановлена
            if (typedFieldName.equals(fieldName)) {
                return query;
            }

            Class<?> targetType = converters.originalToLucene.getTargetType();
            if (targetType == byte[].class) {
                // unpack turns the packed bound into the byte[][] form that
                // BinaryPoint.newRangeQuery expects, using the bytes-per-dimension count of the
                // source query.
                byte[][] lo = PointTools.unpack(query.getLowerPoint(), query.getBytesPerDim());
                byte[][] hi = PointTools.unpack(query.getUpperPoint(), query.getBytesPerDim());
                return BinaryPoint.newRangeQuery(typedFieldName, lo, hi);
            }
            return query;
        });
    }

    /**
     * Converts every phrase term for each typed field, keeping the slop and the term positions.
     * Phrases that span more than one field are rejected with FtsParseException.
     */
    public Query adjustPhraseQuery(PhraseQuery query) {
        Term[] terms = query.getTerms();

        // пустой запрос:
        if (terms.length == 0) {
            return query;
        }

        // Взять имя поля из первого терма
        // и проверить, что во всех остальных термах он равен этому имени поля:
        String fieldName = terms[0].field();

        for (var i = 1; i < terms.length; i++) {
            if (!fieldName.equals(terms[i].field())) {
                throw new FtsParseException(Str.concat(
                        "Unsupported phrase type with multiple fields.",
                        " Field1: ", fieldName,
                        ", Field2: ", terms[i].field()
                ));
            }
        }

        // Строим запрос на поиск поля для всех полей с преобразованиями типа запроса:
        return buildQuery(query, fieldName, (typedFieldName, converters) -> {
            // Особый случай для GUID: фраза из нескольких термов склеивается обратно в один guid
            Class<?> origType = converters.textToOriginal.getTargetType();
            // A phrase over a UUID-typed field is joined back into one term with an empty
            // separator. For example, texts "ab", "cd", "ef" become "abcdef", which is then
            // handled as a single exact term.
            if (origType == UUID.class && terms.length > 1) {
                String guid = Str.join("", En.fromArray(terms), t -> t.text()).toString();
                Term guidTerm = new Term(fieldName, guid);
                // The three-argument adjustTermQuery reads only the term text and writes to
                // typedFieldName, so the field set on guidTerm is not what the result searches.
                return adjustTermQuery(new TermQuery(guidTerm), typedFieldName, converters);
            }
            Class<?> luceneType = converters.originalToLucene.getTargetType();
            // The phrase is rebuilt from String terms, so any other indexed type fails before the
            // builder is used.
            if (luceneType != String.class) {
                // это может быть указатель byte[], например
                throw new FtsParseException("Unsupported term type: " + luceneType);
            }
            PhraseQuery.Builder builder = new PhraseQuery.Builder();
            builder.setSlop(query.getSlop());
            int[] pos = query.getPositions();
            for (int iTerm = 0; iTerm < terms.length; iTerm++) {
            Term term = terms[iTerm];
                String newText = convert(term.text(), converters.textToOriginal, converters.originalToLucene);
                // pos[iTerm] keeps each term at its original position, so gaps in the phrase
                // survive the field change.
                builder.add(new Term(typedFieldName, newText), pos[iTerm]);
            }
            return builder.build();
        });
    }

    /**
     * Rebuilds the boolean query with each clause adjusted recursively and its occur flag kept.
     */
    public Query adjustBoolQuery(BooleanQuery query) {
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        List<BooleanClause> clauses = query.clauses();
        // A Lucene boolean query made only of MUST_NOT clauses matches nothing, so a match-all
        // SHOULD clause is added for the exclusions to subtract from.
        if (isAllMustNot(clauses)) {
            queryBuilder.add(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD);
        }

        for (BooleanClause bc : clauses) {
            queryBuilder.add(adjustQuery(bc.getQuery()), bc.getOccur());
        }
        return queryBuilder.build();
    }

    /**
     * Returns true for an empty list as well, so an empty boolean query is rebuilt as match-all.
     */
    public static boolean isAllMustNot(List<BooleanClause> clauses) {
        for (BooleanClause bc : clauses) {
            if (bc.getOccur() != BooleanClause.Occur.MUST_NOT) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to buildQuery; the three-argument overload does the per-field conversion.
     */
    public Query adjustTermQuery(TermQuery query) {
        Term term = query.getTerm();
        String fieldName = term.field();

        // Построим запрос поиска для всех полей для найденного типа:
        return buildQuery(query, fieldName, (field, converters) -> adjustTermQuery(query, field, converters));
    }

    /**
     * Same pattern as the term case, with the per-field work done by the three-argument overload.
     */
    public Query adjustRangeQuery(TermRangeQuery query) {
        String fieldName = query.getField();
        return buildQuery(query, fieldName, (field, converters) -> adjustRangeQuery(query, field, converters));
    }

    /**
     * Picks the exact-match query class from the indexed type; the primitive and boxed forms of
     * each number type are both accepted. For example, text "42" on a field indexed as Long is
     * converted twice to Long 42 and becomes a LongExactQuery on luceneField. A type not listed
     * returns the original query, with its field not renamed.
     */
    public Query adjustTermQuery(TermQuery query, String luceneField, FieldConverters converters) {
        Term term = query.getTerm();
        Class<?> indexType = converters.originalToLucene.getTargetType();
        String text = term.text();
        if (indexType == Integer.TYPE || indexType == Integer.class) {
            // The generic convert result is cast at this assignment, so a converter that returns
            // another class fails here with ClassCastException.
            var p = (Integer) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new IntExactQuery(luceneField, p);
        }
        if (indexType == Long.TYPE || indexType == Long.class) {
            var p = (Long) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new LongExactQuery(luceneField, p);
        }
        if (indexType == Float.TYPE || indexType == Float.class) {
            var p = (Float) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new FloatExactQuery(luceneField, p);
        }
        if (indexType == Double.TYPE || indexType == Double.class) {
            var p = (Double) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new DoubleExactQuery(luceneField, p);
        }
        if (indexType == BigInteger.class) {
            var p = (BigInteger) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new BigIntegerExactQuery(luceneField, p);
        }
        if (indexType == BigDecimal.class) {
            var p = (BigDecimal) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new BigDecimalExactQuery(luceneField, p);
        }
        if (indexType == DateTime.class || indexType == IDateTime.class) {
            var p = (IDateTime) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new DateTimeExactQuery(luceneField, p);
        }
        if (indexType == Date.class) {
            var p = (Date) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new DateExactQuery(luceneField, p);
        }

        if (indexType == String.class) {
            var p = (String) convert(text, converters.textToOriginal, converters.originalToLucene);
            return new TermQuery(new Term(luceneField, p));
        }
        if (indexType == byte[].class) {
            var p = (byte[]) convert(text, converters.textToOriginal, converters.originalToLucene);
            return BinaryPoint.newExactQuery(luceneField, p);
        }

        return query;
    }

    /**
     * Turns a text range into a typed range per field, carrying over both inclusive flags. Text
     * bounds are decoded from UTF-8 before conversion.
     */
    public Query adjustRangeQuery(TermRangeQuery query, String fieldName, FieldConverters converters) {
        final Class<?> luceneType = converters.originalToLucene.getTargetType();
        final Class<?> originType = converters.originalToLucene.getOriginType();

        BytesRef lowerTerm = query.getLowerTerm();
        BytesRef upperTerm = query.getUpperTerm();

        // Если граница пустая, строим строковый диапазон по новому полю:
        if (lowerTerm == null || upperTerm == null) {
            return new TermRangeQuery(fieldName, lowerTerm, upperTerm, query.includesLower(), query.includesUpper());
        }

        var lo = BytesRefTools.utf8ToString(lowerTerm);
        var up = BytesRefTools.utf8ToString(upperTerm);

        // Особый случай для дат:
        if (originType == Date.class) {
            Date vLo = convert(lo, converters.textToOriginal);
            Date vUp = convert(up, converters.textToOriginal);

            return DateRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }
        if (originType == DateTime.class || originType == IDateTime.class) {
            IDateTime vLo = convert(lo, converters.textToOriginal);
            IDateTime vUp = convert(up, converters.textToOriginal);

            return DateTimeRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == Integer.TYPE || luceneType == Integer.class) {
            Integer vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            Integer vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return IntRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == Long.TYPE || luceneType == Long.class) {
            Long vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            Long vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return LongRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == Float.TYPE || luceneType == Float.class) {
            Float vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            Float vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return FloatRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == DateTime.class || luceneType == IDateTime.class) {
            IDateTime vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            IDateTime vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return DateTimeRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == Date.class) {
            Date vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            Date vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return DateRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == Double.TYPE || luceneType == Double.class) {
            Double vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            Double vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return DoubleRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == BigInteger.class) {
            BigInteger vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            BigInteger vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return BigIntegerRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == BigDecimal.class) {
            BigDecimal vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            BigDecimal vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return BigDecimalRangeQuery.newRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == String.class) {
            String vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            String vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            return TermRangeQuery.newStringRange(fieldName, vLo, vUp, query.includesLower(), query.includesUpper());
        }

        if (luceneType == byte[].class) {
            byte[] vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            byte[] vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            // Binary points are limited to PointValues.MAX_NUM_BYTES per dimension, so longer
            // bounds raise IllegalFormatException.
            if ((vLo != null && vLo.length > PointValues.MAX_NUM_BYTES) || (vUp != null && vUp.length > PointValues.MAX_NUM_BYTES)) {
                throw new IllegalFormatException("The length of lower and upper term must be <= 16");
            }
            else if (vLo.length == vUp.length) {
                return BinaryPoint.newRangeQuery(fieldName, vLo, vUp);
            }
        }

        if (luceneType == BytesRef.class) {
            BytesRef vLo = convert(lo, converters.textToOriginal, converters.originalToLucene);
            BytesRef vUp = convert(up, converters.textToOriginal, converters.originalToLucene);

            if ((vLo != null && vLo.length > PointValues.MAX_NUM_BYTES) || (vUp != null && vUp.length > PointValues.MAX_NUM_BYTES)) {
                throw new IllegalFormatException("The length of lower and upper term must be <= 16");
            }
            else if (vLo.length == vUp.length) {
                // deepCopyOf yields an array holding exactly length bytes from offset zero, so
                // .bytes is the value itself and not a larger shared buffer.
                return BinaryPoint.newRangeQuery(fieldName, BytesRef.deepCopyOf(vLo).bytes, BytesRef.deepCopyOf(vUp).bytes);
            }
        }
        // Reached for unlisted types and for binary bounds of unequal length.
        return query;
    }

    /**
     * Looks up the typed fields for fieldName and builds one alternative per field.
     */
    public Query buildQuery(Query query, String fieldName, BiFunction<String, FieldConverters, Query> adjuster) {
        List<IKeyValue<String, FieldConverters>> converters = findConverters.findConverters(fieldName);
        return buildQuery(query, converters, adjuster);

    }

    public Query buildQuery(Query query
            , List<IKeyValue<String, FieldConverters>> converters
            , BiFunction<String, FieldConverters, Query> adjuster
        ) {
        // No typed fields means the field is searched as written.
        if (converters == null || converters.size() == 0) {
            // Преобразователей нет, вернем исходный запрос:
            return query;
        }
        else {
            // Используем комбинированный поиск "should" для поиска по всем имеющимся полям:
            List<Query> queries = new ArrayList<>();
            // Counts distinct result instances by identity. When every field returns the same
            // query object, as in the equal-field case of the range handlers, that one object is
            // returned instead of an OR of copies.
            IdentityHashMap<Query, Query> queriesMap = new IdentityHashMap<>();

            for (IKeyValue<String, FieldConverters> kv : converters) {
                try {
                    Query q = adjuster.apply(kv.getKey(), kv.getValue());

                    // A field whose adjuster returns null adds no alternative.
                    if (q == null) continue;

                    queriesMap.put(q, q);
                    queries.add(q);
                }
                catch (Exception ex) {
                    // Any failure for one field ends the whole build; no partial OR is returned.
                    throw ErrorTools.smartWrap(ex);
                }
            }

            // One alternative is returned bare. Several distinct ones are ORed by the factory, for
            // example a TermQuery on a string field and an IntExactQuery on an int field.
            if (queries.size() == 1) {
                return queries.get(0);
            }
            if (queriesMap.size() == 1) {
                return queriesMap.values().iterator().next();
            }

            // Every adjuster returned null, so the original query is kept.
            if (queries.size() == 0) {
                return query;
            }
            return queryFactory.combineShouldQueries(queries);
        }
    }

    /** Выполняет двойное преобразование значения */
    @PassNull
    public <TIn, TOut> TOut convert(TIn value, IDirectConvert<?, ?> textToOriginal, IDirectConvert<?, ?> originalToLucene) {
        // A null value skips both converters, which is what lets null range bounds pass through.
        if (value == null) return null;
        // The casts are unchecked; the caller's variable type fixes TOut. A mismatch surfaces as
        // ClassCastException where the caller assigns the result.
        Object orig = ((IDirectConvert<TIn, Object>)textToOriginal).convert(value);
        return ((IDirectConvert<Object, TOut>)originalToLucene).convert(orig);
    }

    /** Выполняет одинарное преобразование значения */
    @PassNull
    public <TIn, TOut> TOut convert(TIn value, IDirectConvert<?, ?> textToOriginal) {
        // Used for date origins, where the original value is searched directly without the second
        // conversion.
        if (value == null) return null;
        return ((IDirectConvert<TIn, TOut>)textToOriginal).convert(value);
    }
}
