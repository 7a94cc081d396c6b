/*
 * Rewrites a parsed Lucene query so that each field is searched the way its values were indexed.
 * For every query node the field name is looked up through findConverters, which yields pairs of a
 * Lucene field name and the converters for that field. A callback builds one replacement per pair,
 * and buildQuery merges those replacements as SHOULD clauses. Text from the query passes through
 * textToOriginal and then originalToLucene, and the resulting Lucene type picks the kind of query
 * that is built: exact, range, binary point or plain term. Boolean queries are rebuilt clause by
 * clause through adjustQuery, and prefix queries also get looser variants based on the term
 * reader.
 */
package com.e1c.lucene;

import com.e1c.base.IKeyValue;
import com.e1c.base.RangeType;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.text.Str;
import com.e1c.core.text.Text;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.exception.FtsParseException;
import com.e1c.fts.api.search.ISearchQueryAdjuster;
import com.e1c.fts.api.text.AdjustedTerm;
import com.e1c.fts.api.text.ITermReader;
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

public class SearchLuceneQueryAdjuster implements ISearchQueryAdjuster<Query>
{
    
    //=========================================================================
    protected final IConvertersFinder findConverters;
    protected final QueryFactory queryFactory = new QueryFactory();
    protected final QueryTools queryTools = new QueryTools();
    /**
     * Consulted only by the prefix logic; a null answer from getFirstTerm is read as "no usable
     * term", which is how stop words are recognised.
     */
    protected final ITermReader termReader;
    
    //-------------------------------------------------------------------------
    @Fast
    public SearchLuceneQueryAdjuster(IConvertersFinder findConverters, ITermReader termReader)
    { 
        // Both collaborators are checked here, so a missing one fails at construction with
        // NullPointerException instead of during the first search.
        this.findConverters = Objects.requireNonNull(findConverters);
        this.termReader = Objects.requireNonNull(termReader);
    }
    
    //=========================================================================
    @Override
    public Query adjustQuery(Query query)
    {
        //---------------------------------------------------------------------
        if(query instanceof BooleanQuery)
        {
            return adjustBoolQuery((BooleanQuery)query);
        }
        else if(query instanceof TermRangeQuery)
        {
            return adjustRangeQuery((TermRangeQuery)query);
        }
        else if(query instanceof TermQuery)
        {
            return adjustTermQuery((TermQuery)query);
        }
        else if(query instanceof PhraseQuery)
        {
            return adjustPhraseQuery((PhraseQuery)query);
        }
        else if(query instanceof TypedRangeQuery)
        {
            return adjustPointRangeQuery((TypedRangeQuery<?>)query);
        }
        else if(query instanceof PointRangeQuery)
        {
            return adjustPointRangeQuery((PointRangeQuery)query);
        }
        else if(query instanceof WildcardQuery)
        {
            return adjustWildcardQuery((WildcardQuery)query);
        }
        else if(query instanceof PrefixQuery)
        {
            return adjustPrefixQuery((PrefixQuery)query);
        }
        // Unknown query kinds, for example MatchAllDocsQuery, are returned as the same instance.
        return query;
    }
    
    //=========================================================================
    public Query adjustPrefixQuery(PrefixQuery query)
    {    
        Term term = query.getPrefix();
        String fieldName = term.field();
        
        // Only string-typed Lucene fields accept a prefix; any other target type throws
        // FtsParseException, which buildQuery rethrows after ErrorTools.smartWrap, so one
        // non-string mapping fails the whole prefix query.
        Query built = buildQuery(query, fieldName,
            (typedFieldName, conv) ->
            {
                Class<?> luceneType = conv.originalToLucene.getTargetType();
                if(luceneType != String.class)
                {
                    throw new FtsParseException("Unsupported term type: " + luceneType);
                }
                return new PrefixQuery(new Term(typedFieldName, term.text()));
            });
        // Several typed fields give their prefixes combined, and they are searched as they are.
        if(!(built instanceof PrefixQuery))
        {
            return built;
        }
        PrefixQuery newQuery = (PrefixQuery)built;
        
        // newShortPrefixQuery returns its argument itself when it adds nothing, so this reference
        // comparison tells whether a widened query was built; a widened prefix is returned as it
        // is and is never split on hyphens.
        Query shortQuery = newShortPrefixQuery(newQuery);
        if(shortQuery != newQuery)
        {
            return shortQuery;
        }
        
        return splitPrefixQuery(newQuery);
    }
    
    //-------------------------------------------------------------------------
    protected Query newShortPrefixQuery(PrefixQuery origin)
    {
        Term term = origin.getPrefix();
        String field = term.field();
        String text = term.text();
        
        // Prefixes that Text.isAllLetters rejects get no looser variant.
        if(!Text.isAllLetters(text, 0, text.length()))
        {
            return origin;
        }
        // Asks the term reader for the first candidate whose adjusted form is non-empty; null
        // means the reader has nothing usable for this text.
        AdjustedTerm filtered = termReader.getFirstTerm(
            text, 
            field,
            t -> t.adjusted.length() > 0);
        if(filtered == null)
        {
            return origin;
        }
        
        // When the adjusted form is shorter than the typed text, for example 6 characters against
        // 8, the original prefix and the adjusted prefix are OR-ed, and the adjusted one gets
        // boost 1.8.
        if(filtered.adjusted.length() < text.length())
        {
            Query filteredQuery = 
                new PrefixQuery(new Term(field, filtered.adjusted));
            
            return queryFactory.combineShouldQueries(new Query[] {
                origin,
                queryFactory.boostQuery(filteredQuery, 1.8f)
            });
        }
        
        // Otherwise the text is trimmed by fixed rules; makePrefixShorter hands back the same
        // String instance when it trims nothing, which is why == is used here rather than equals.
        String shortText = makePrefixShorter(text);
        if(shortText == text)
        {
            return origin;
        }
        
        Query shortQuery = new PrefixQuery(new Term(field, shortText));
        // The trimmed prefix matches more documents, so it is OR-ed in with the lower boost 0.65
        // and full-prefix hits rank higher.
        return queryFactory.combineShouldQueries(new Query[] {
            origin,
            queryFactory.boostQuery(shortQuery, 0.65f)
        });
    }
    
    //-------------------------------------------------------------------------
    protected Query splitPrefixQuery(PrefixQuery origin)
    {
        Term term = origin.getPrefix();
        String field = term.field();
        String text = term.text();
        
        // indexOf returns -1 when there is no hyphen and 0 when the text starts with one; in both
        // cases the prefix query is kept as it is.
        if(text.indexOf('-') <= 0)
        {
            return origin;
        }
        
        // For "ab-cd-ef" the words "ab" and "cd" become exact term queries, unless they are stop
        // words, and only the last word "ef" stays a prefix.
        LineList<String> terms = Str.split(text, '-');
        LineList<Query> parts = new LineList<>(terms.size());
        
        int iLast = terms.size() - 1;
        for(int i = 0; i < iLast; i++)
        {
            String word = terms.get(i);
            if(!isStopWord(word, field))
            {
                parts.add(new TermQuery(new Term(field, word)));
            }
        }
        
        PrefixQuery last = new PrefixQuery(
            new Term(field, terms.get(iLast)));
        
        // If every leading word was a stop word, only the prefix query on the last word remains,
        // with no combination step.
        if(parts.size() == 0)
        {
            return last;
        }        
        parts.add(last);
        
        // The last element of parts is always the prefix query on the final word; when
        // newSpanNearQuery returns null, the parts are joined as MUST clauses instead.
        Query snq = queryFactory.newSpanNearQuery(parts, 0);
        if(snq == null)
        {
            snq = queryFactory.combineMustQueries(parts);
        }
        
        return snq;
    }
    
    //-------------------------------------------------------------------------
    protected boolean isStopWord(String word, String field)
    {
        // Uses the same non-empty adjusted-form filter as newShortPrefixQuery, so a word whose
        // terms all adjust to empty text counts as a stop word and is dropped from split prefixes.
        AdjustedTerm term = termReader.getFirstTerm(
            word, 
            field,
            t -> t.adjusted.length() > 0);
        return term == null;
    }
    
    //-------------------------------------------------------------------------
    public String makePrefixShorter(String prefix)
    {
        // Only letters-only prefixes are shortened: 7 letters drop 2 and "abcdefg" becomes
        // "abcde", exactly 5 letters drop 1, and 4 or fewer are returned as the same instance.
        int len = prefix.length();
        if(!Text.isAllLetters(prefix, 0, len))
        {
            return prefix;
        }
        
        if(len >= 6)
        {
            return prefix.substring(0, len - 2);
        }
        else if(len >= 5)
        {
            return prefix.substring(0, len - 1);
        }        
        return prefix;
    }
    
    //=========================================================================
    public Query adjustWildcardQuery(WildcardQuery query)
    {    
        // Wildcards are handled like prefixes: a non-string target type throws, and the pattern
        // text is copied to each typed field without conversion.
        Term term = query.getTerm();
        String fieldName = term.field();
        
        // No looser variants or hyphen splitting are applied here, unlike the prefix path.
        return buildQuery(query, fieldName,
            (typedFieldName, conv) ->
            {
                Class<?> luceneType = conv.originalToLucene.getTargetType();
                if(luceneType != String.class)
                {
                    throw new FtsParseException("Unsupported term type: " + luceneType);
                }
                Term newTerm = new Term(typedFieldName, term.text());
                return new WildcardQuery(newTerm);
            });
    }
    
    //=========================================================================
    public Query adjustPointRangeQuery(TypedRangeQuery query)
    {    
        // The bounds here are already typed values, so only originalToLucene is applied to them;
        // textToOriginal is not used on this path.
        String fieldName = query.getField();
        
        return buildQuery(query, fieldName,
            (typedFieldName, conv) ->
            {
                // A mapping onto the query's own field keeps the same instance, and buildQuery's
                // identity check then collapses duplicates of it.
                if(typedFieldName.equals(fieldName))
                {
                    return query;
                }
                
                Class<?> targetType = conv.originalToLucene.getTargetType();
                Class<?> rangeType = query.getRangeType();
                
                // Maps every field name to typedFieldName; names already equal to it come back
                // unchanged.
                Function<String, String> replaceField = (fn) ->
                    typedFieldName.equals(fn) ? fn : typedFieldName;
                
                // When the range already has the target type, only the field is renamed and the
                // bounds stay as they are.
                if(rangeType == targetType)
                {
                    return queryTools.replaceField(query, replaceField);
                }
                
                Object[] oldLo = query.getTypedLowerPoint();
                Object[] oldHi = query.getTypedUpperPoint();
                
                // Array.newInstance gives arrays whose runtime component type is targetType rather
                // than Object; each array holds one element.
                Object[] newLo = (Object[])Array.newInstance(targetType, 1);
                Object[] newHi = (Object[])Array.newInstance(targetType, 1);
                
                for(int i = 0; i < oldLo.length; i++)
                {
                    newLo[i] = convert(oldLo[i], conv.originalToLucene);
                }
                
                for(int i = 0; i < oldHi.length; i++)
                {
                    newHi[i] = convert(oldHi[i], conv.originalToLucene);
                }
                
                // The rebuilt range is always inclusive at both ends; if the factory returns null,
                // the original typed query is kept on its original field.
                Query result = queryFactory.newRangeQuery(
                    typedFieldName, 
                    newLo, 
                    newHi, 
                    RangeType.InclusiveInclusive);
                
                if(result == null)
                {
                    return query;
                }
                
                return result;
            });
    }
    
    //-------------------------------------------------------------------------
    public Query adjustPointRangeQuery(PointRangeQuery query)
    {    
        // Only byte[] targets are rebuilt for a raw point range; any other target type keeps the
        // original query on its original field.
        String fieldName = query.getField();
        
        return buildQuery(query, fieldName,
            (typedFieldName, conv) ->
            {
                if(typedFieldName.equals(fieldName))
                {
                    return query;
                }
                
                Class<?> targetType = conv.originalToLucene.getTargetType();
                
                if(targetType == byte[].class)
                {
                    // BinaryPoint.newRangeQuery takes one byte array per dimension, so the packed
                    // lower and upper points are unpacked using the query's bytes per dimension.
                    byte[][] lo = PointTools.unpack(
                        query.getLowerPoint(),  
                        query.getBytesPerDim());
                    
                    byte[][] hi = PointTools.unpack(
                        query.getUpperPoint(),  
                        query.getBytesPerDim());
                    
                    return BinaryPoint.newRangeQuery(typedFieldName, lo, hi);
                }
                return query;
            });
    }
    
    //=========================================================================
    public Query adjustPhraseQuery(PhraseQuery query)
    {    
        // A phrase with no terms has nothing to convert and is returned unchanged.
        Term[] terms = query.getTerms();
        if(terms.length == 0)
        {
            return query;
        }
        
        String fieldName = terms[0].field();
        // All terms must share one field, because a single converter list is looked up for that
        // field; a mixed phrase throws FtsParseException.
        for(int i = 1; i < terms.length; i++)
        {
            if(!fieldName.equals(terms[i].field()))
            {
                throw new FtsParseException(Str.concat(
                    "Unsupported phrase type with multiple fields.",
                    " Field1: ", fieldName,
                    ", Field2: ", terms[i].field()));
            }
        }
        
        return buildQuery(query, fieldName,
            (typedFieldName, conv) ->
            {
                Class<?> origType = conv.textToOriginal.getTargetType();
                // When the original type is UUID and the phrase has several terms, their texts are
                // joined with no separator, so "a1b2" and "c3d4" become "a1b2c3d4" and are handled
                // as one exact term.
                if(origType == UUID.class && terms.length > 1)
                {
                    String guid = Str.join("", En.fromArray(terms), t -> t.text()).toString();
                    // The field of this term is never read by the three-argument adjustTermQuery,
                    // which uses only the text and typedFieldName.
                    Term guidTerm = new Term(fieldName, guid);
                    
                    return adjustTermQuery(
                        new TermQuery(guidTerm), 
                        typedFieldName, 
                        conv);
                }
                
                // Every other phrase needs a string Lucene type, including a UUID phrase with only
                // one term.
                Class<?> luceneType = conv.originalToLucene.getTargetType();
                if(luceneType != String.class)
                {
                    throw new FtsParseException("Unsupported term type: " + luceneType);
                }
                
                PhraseQuery.Builder builder = new PhraseQuery.Builder();
                // Slop and the original positions are copied, so gaps and word distances survive
                // the rewrite; pos is read by the same index as terms.
                builder.setSlop(query.getSlop());
                int[] pos = query.getPositions();
                
                for(int iTerm = 0; iTerm < terms.length; iTerm++)
                {
                    Term term = terms[iTerm];
                    // Each word passes through both converters, so the indexed text form of the
                    // value is searched under the typed field.
                    String newText = convert(term.text(), 
                        conv.textToOriginal, 
                        conv.originalToLucene);
                    
                    builder.add(new Term(typedFieldName, newText), pos[iTerm]);
                }
                return builder.build();
            });
    }
    
    //-------------------------------------------------------------------------
    public Query adjustBoolQuery(BooleanQuery query)
    {
        BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
        List<BooleanClause> clauses = query.clauses();
        
        // A Lucene BooleanQuery made only of MUST_NOT clauses matches nothing, so a match-all
        // SHOULD clause is added first for the exclusions to subtract from; an empty clause list
        // also passes this test and becomes match-all.
        if(isAllMustNot(clauses))
        {
            queryBuilder.add(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD);
        }
        
        for(BooleanClause bc : clauses)
        {
            // Each clause is adjusted recursively and keeps its Occur, so nested boolean queries
            // are rewritten at every depth.
            queryBuilder.add(
                adjustQuery(bc.getQuery()),
                bc.getOccur());
        }
        
        return queryBuilder.build();
    }
    
    //-------------------------------------------------------------------------
    public static boolean isAllMustNot(List<BooleanClause> clauses)
    {
        // Returns true for an empty list as well, since no clause fails the test.
        for(BooleanClause bc : clauses)
        {
            if(bc.getOccur() != BooleanClause.Occur.MUST_NOT)
            {
                return false;
            }
        }
        return true;
    }
    
    //=========================================================================
    public Query adjustTermQuery(TermQuery query)
    {    
        Term term = query.getTerm();
        String fieldName = term.field();
        
        // Builds one exact query per typed field through the three-argument overload.
        return buildQuery(query, fieldName,
            (field, conv) -> adjustTermQuery(query, field, conv));
    }
    
    //-------------------------------------------------------------------------
    public Query adjustRangeQuery(TermRangeQuery query)
    {    
        String fieldName = query.getField();
        
        // Builds one typed range per field through the three-argument overload.
        return buildQuery(query, fieldName,
            (field, conv) -> adjustRangeQuery(query, field, conv));
    }
    
    //-------------------------------------------------------------------------
    public Query adjustTermQuery(TermQuery query, 
        String luceneField, 
        FieldConverters converters)
    {    
        Term term = query.getTerm();
        
        // The Lucene target type picks the branch, with primitive and boxed classes both accepted,
        // tested in this order: int, long, float, double, BigInteger, BigDecimal, DateTime or
        // IDateTime, Date, String, byte[].
        Class<?> indexType = converters.originalToLucene.getTargetType();
        String text = term.text();
        
        // Each branch runs the text through textToOriginal and then originalToLucene; with a Long
        // target, if the converters turn "42" into 42, the result is a LongExactQuery on
        // luceneField for 42.
        if(indexType != int.class && indexType != Integer.class)
        {
            if(indexType != long.class && indexType != Long.class)
            {
                if(indexType != float.class && indexType != Float.class)
                {
                    if(indexType != double.class && indexType != Double.class)
                    {
                        if(indexType == BigInteger.class)
                        {
                            BigInteger p = convert(text, 
                                converters.textToOriginal, 
                                converters.originalToLucene);
                            
                            return new BigIntegerExactQuery(luceneField, p);
                        }
                        if(indexType == BigDecimal.class)
                        {
                            BigDecimal p = convert(text, 
                                converters.textToOriginal, 
                                converters.originalToLucene);
                            
                            return new BigDecimalExactQuery(luceneField, p);
                        }
                        if(indexType != DateTime.class && indexType != IDateTime.class)
                        {
                            if(indexType == Date.class)
                            {
                                Date p = convert(text, 
                                    converters.textToOriginal, 
                                    converters.originalToLucene);
                                
                                return new DateExactQuery(luceneField, p);
                            }
                            if(indexType == String.class)
                            {        
                                String p = convert(text, 
                                    converters.textToOriginal, 
                                    converters.originalToLucene);
                                // String targets give a plain term query on the typed field with
                                // the converted text.
                                return new TermQuery(new Term(luceneField, p));
                            }
                            if(indexType == byte[].class)
                            {        
                                byte[] p = convert(text, 
                                    converters.textToOriginal, 
                                    converters.originalToLucene);
                                return BinaryPoint.newExactQuery(luceneField, p);
                            }
                            // Any other target type returns the incoming query, which keeps its
                            // original field name.
                            return query;
                        }
                        IDateTime p = convert(text, 
                            converters.textToOriginal, 
                            converters.originalToLucene);
                        
                        return new DateTimeExactQuery(luceneField, p);
                    }
                    Double p = convert(text, 
                        converters.textToOriginal, 
                        converters.originalToLucene);
                    
                    return new DoubleExactQuery(luceneField, p);
                }
                Float p = convert(text, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return new FloatExactQuery(luceneField, p);
            }
            Long p = convert(text, 
                converters.textToOriginal, 
                converters.originalToLucene);
            
            return new LongExactQuery(luceneField, p);
        }
        Integer p = convert(text, 
            converters.textToOriginal, 
            converters.originalToLucene);
        
        return new IntExactQuery(luceneField, p);
    }
    
    //-------------------------------------------------------------------------
    public Query adjustRangeQuery(TermRangeQuery query, 
        String fieldName, 
        FieldConverters converters)
    {    
        // The original type is checked before the Lucene type, so Date and DateTime values are
        // ranged on their original value after textToOriginal alone, whatever originalToLucene
        // would produce.
        Class<?> luceneType = converters.originalToLucene.getTargetType();
        Class<?> originType = converters.originalToLucene.getOriginType();
        BytesRef lowerTerm = query.getLowerTerm();
        BytesRef upperTerm = query.getUpperTerm();
        
        // With an open end, where either bound is null, nothing is converted and a text range on
        // the typed field keeps both inclusive flags.
        if(lowerTerm == null || upperTerm == null)
        {
            return new TermRangeQuery(
                fieldName, 
                lowerTerm, 
                upperTerm, 
                query.includesLower(), 
                query.includesUpper());
        }
        
        // TermRangeQuery bounds are UTF-8 bytes, so they are decoded back to text before the
        // converters parse them.
        String lo = BytesRefTools.utf8ToString(lowerTerm);
        String up = BytesRefTools.utf8ToString(upperTerm);
        
        if(originType == Date.class)
        {
            Date vLo = convert(lo, converters.textToOriginal);
            Date vUp = convert(up, converters.textToOriginal);
            
            return DateRangeQuery.newRange(fieldName, vLo, vUp, 
                query.includesLower(), 
                query.includesUpper());
        }
        else if(originType == DateTime.class || originType == IDateTime.class)
        {
            IDateTime vLo = convert(lo, converters.textToOriginal);
            IDateTime vUp = convert(up, converters.textToOriginal);
            
            return DateTimeRangeQuery.newRange(fieldName, vLo, vUp, 
                query.includesLower(), 
                query.includesUpper());
        }
        else
        {
            // From here on, both bounds go through both converters, and the matching typed range
            // keeps the query's inclusive flags.
            if(luceneType == int.class || luceneType == Integer.class)
            {
                Integer vLo = convert(
                    lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                Integer vUp = convert(
                    up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return IntRangeQuery.newRange(fieldName, vLo, vUp, 
                    query.includesLower(), 
                    query.includesUpper());
            }
            else if(luceneType == long.class || luceneType == Long.class)
            {
                Long vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                Long vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return LongRangeQuery.newRange(fieldName, vLo, vUp, 
                    query.includesLower(), 
                    query.includesUpper());
            }
            else if(luceneType == float.class || luceneType == Float.class)
            {
                Float vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                Float vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return FloatRangeQuery.newRange(fieldName, vLo, vUp, 
                    query.includesLower(), 
                    query.includesUpper());
            }
            else if(luceneType == double.class || luceneType == Double.class)
            {
                Double vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                Double vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return DoubleRangeQuery.newRange(fieldName, vLo, vUp, 
                    query.includesLower(), 
                    query.includesUpper());
            }
            else if(luceneType == Date.class)
            {
                Date vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                Date vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return DateRangeQuery.newRange(fieldName, vLo, vUp,
                    query.includesLower(),
                    query.includesUpper());
            }
            else if(luceneType == DateTime.class || luceneType == IDateTime.class)
            {
                IDateTime vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                IDateTime vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return DateTimeRangeQuery.newRange(fieldName, vLo, vUp,
                    query.includesLower(),
                    query.includesUpper());
            }
            else if(luceneType == BigInteger.class)
            {
                BigInteger vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                BigInteger vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return BigIntegerRangeQuery.newRange(fieldName, vLo, vUp,
                    query.includesLower(),
                    query.includesUpper());
            }
            else if(luceneType == BigDecimal.class)
            {
                BigDecimal vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                BigDecimal vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                return BigDecimalRangeQuery.newRange(fieldName, vLo, vUp,
                    query.includesLower(),
                    query.includesUpper());
            }
            else if(luceneType == String.class)
            {                  
                String vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                String vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                // String targets remain a text range on the typed field, built from the converted
                // bounds.
                return TermRangeQuery.newStringRange(fieldName, vLo, vUp,
                    query.includesLower(),
                    query.includesUpper());
            }
            else if(luceneType == byte[].class)
            {
                byte[] vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                byte[] vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                // PointValues.MAX_NUM_BYTES caps the bytes per dimension of a point, so a longer
                // bound throws IllegalFormatException instead of failing inside Lucene.
                if((vLo != null && vLo.length > PointValues.MAX_NUM_BYTES) 
                    || (vUp != null && vUp.length > PointValues.MAX_NUM_BYTES))
                {
                    throw new IllegalFormatException("The length of lower and upper term must be <= 16");
                }
                // A binary point range needs both bounds the same length; bounds of different
                // lengths fall through to the final return of the original query.
                if(vLo.length == vUp.length)
                {
                    return BinaryPoint.newRangeQuery(fieldName, vLo, vUp);
                }
            }
            else if(luceneType == BytesRef.class)
            {
                BytesRef vLo = convert(lo, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                BytesRef vUp = convert(up, 
                    converters.textToOriginal, 
                    converters.originalToLucene);
                
                if((vLo != null && vLo.length > PointValues.MAX_NUM_BYTES) 
                    || (vUp != null && vUp.length > PointValues.MAX_NUM_BYTES))
                {
                    throw new IllegalFormatException("The length of lower and upper term must be <= 16");
                }
                if(vLo.length == vUp.length)
                {
                    // deepCopyOf copies just the referenced slice into a new array starting at
                    // offset 0, so .bytes holds exactly the value and no extra bytes from a shared
                    // buffer.
                    return BinaryPoint.newRangeQuery(fieldName,
                        BytesRef.deepCopyOf(vLo).bytes, BytesRef.deepCopyOf(vUp).bytes);
                }
            }
        }
        // Reached for unhandled Lucene types and for unequal binary bound lengths, and gives back
        // the query under its original field.
        return query;
    }
    
    //=========================================================================
    public Query buildQuery(Query query,
        String fieldName,
        BiFunction<String, FieldConverters, Query> adjuster)
    {
        // The converter list depends only on the field name, so every query kind on the same field
        // fans out to the same typed fields.
        List<IKeyValue<String, FieldConverters>> converters =
            findConverters.findConverters(fieldName);
        
        return buildQuery(query, converters, adjuster);
    }
    
    //-------------------------------------------------------------------------
    public Query buildQuery(Query query,
        List<IKeyValue<String, FieldConverters>> converters,
        BiFunction<String, FieldConverters, Query> adjuster)
    {    
        // A field with no converters is searched as written.
        if(converters == null || converters.size() == 0)
        {
            return query;
        }
        
        List<Query> queries = new ArrayList<>();
        // Keyed by reference, not by equals, so it counts distinct query instances; adjusters that
        // return the incoming query for several fields produce one instance.
        IdentityHashMap<Query, Query> queriesMap = new IdentityHashMap<>();
        
        for(IKeyValue<String, FieldConverters> kv : converters)
        {
            try
            {
                // A null from the adjuster drops that typed field from the result without failing.
                Query q = adjuster.apply(kv.getKey(), kv.getValue());
                if(q == null)
                {
                    continue;
                }
                queriesMap.put(q, q);
                queries.add(q);
            }
            catch(Exception ex)
            {
                // One failing field aborts the whole rewrite; the exception passes through
                // ErrorTools.smartWrap and is rethrown.
                throw ErrorTools.smartWrap(ex);
            }
        }
        
        // A single result is returned directly without wrapping it in a boolean query.
        if(queries.size() == 1)
        {
            return queries.get(0);
        }
        // If three mappings all returned the same instance, queries has 3 entries but the map has
        // 1, so that instance is returned once instead of three identical SHOULD clauses.
        if(queriesMap.size() == 1)
        {
            return queriesMap.values().iterator().next();
        }
        // All adjusters returned null, so the original query stands.
        if(queries.size() == 0)
        {
            return query;
        }
        // Different typed fields are OR-ed, so a document matches if any typed field matches.
        return queryFactory.combineShouldQueries(queries);
    }
    
    //=========================================================================
    @PassNull
    public <TIn, TOut> TOut convert(TIn value, 
        IDirectConvert<?, ?> textToOriginal, 
        IDirectConvert<?, ?> originalToLucene)
    {
        // A null value short-circuits to null without calling either converter, so open or missing
        // bounds stay null.
        if(value == null)
        {
            return null;
        }
        // Raw casts are needed because the converters' generic types are unknown here; TOut is an
        // unchecked cast, so a type mismatch appears as ClassCastException at the caller's
        // assignment.
        Object orig = ((IDirectConvert)textToOriginal).convert(value);
        return (TOut)((IDirectConvert)originalToLucene).convert(orig);
    }
    
    //-------------------------------------------------------------------------
    @PassNull
    public <TIn, TOut> TOut convert(TIn value, 
        IDirectConvert<?, ?> textToOriginal)
    {
        // Applies only the first conversion step, for callers that build the range from the
        // original value rather than the Lucene value.
        if(value == null)
        {
            return null;
        }
        return (TOut)((IDirectConvert)textToOriginal).convert(value);
    }
}
