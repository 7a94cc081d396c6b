/*
 * Builds the Lucene query that finds the indexed copy of a document by its unique-key attributes.
 * For each key attribute in the schema, the value is converted to its Lucene form by the type's
 * converters, a string is broken into analyzed terms, and an exact query on the attribute's full
 * field name is made. One query is returned as is; several are joined so that all must match.
 */
package com.e1c.fts.convert;

import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.text.Str;
import com.e1c.fts.api.exception.FtsUniqueKeyNotFoundInSchema;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsAttrId;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.text.ITermReader;
import com.e1c.lucene.FieldConverters;
import com.e1c.lucene.IFieldConvertersProvider;
import com.e1c.lucene.query.QueryFactory;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

@Threadsafe
@Stateless
public class LuceneKeyQueryBuilder {

    protected final IFieldConvertersProvider converters;
    protected final ITermReader termReader;
    protected final QueryFactory queryFactory = new QueryFactory();

    public LuceneKeyQueryBuilder(IFieldConvertersProvider converters, ITermReader termReader) {
        this.converters = Objects.requireNonNull(converters);
        this.termReader = Objects.requireNonNull(termReader);
    }

    public Query makeKeyQuery(FtsDocument doc) {
        List<Query> queries = new ArrayList<>();
        for (IFtsAttrDef attrDef : doc.schema.getAttrs().values()) {
            if (!attrDef.isUniqueKey()) {
                continue;
            }
            FtsAttr attr = doc.attrs.get(attrDef.getId());
            FieldConverters conv = converters.getConverters(attr.type);
            // A key type with no registered converters is an error, not a skipped key.
            if (conv == null) {
                throw new IllegalStateException("No converter for type: " + attr.type);
            }
            // The raw cast lets the converter take the attribute value as Object; the type of its
            // result decides the handling below.
            Object value = ((IDirectConvert) conv.originalToLucene).convert(attr.value);

            // A string is queried by its analyzed terms: several terms as the term list, a single
            // term as that term.
            if (value instanceof String) {
                ILineList<String> terms = queryFactory.splitToTerms(termReader, (String) value);
                if (!terms.isEmpty()) {
                    value = terms.size() > 1 ? terms : terms.get(0);
                }
            }

            // A null query from the factory is skipped, so that key does not narrow the match.
            Query query = queryFactory.newExactQuery(FtsAttrId.makeFullName(attr), value);
            if (query != null) {
                queries.add(query);
            }
        }
        // Thrown when the schema has no unique key or none of the key values produced a query.
        if (queries.isEmpty()) {
            throw new FtsUniqueKeyNotFoundInSchema(Str.concat("Can not find any unique key in schema. ",
                    "Index: ", doc.getIndexName(),
                    ", Schema version: ", doc.schema.getId().getSchemaVersion()
            ));
        }
        if (queries.size() == 1) {
            return queries.get(0);
        } else {
            return queryFactory.newBooleanQuery(BooleanClause.Occur.MUST, queries);
        }
    }

    /**
     * Queries line up with the batch by position; an exception for any one document ends the whole
     * call.
     */
    public Query[] makeKeyQueries(IReadList<FtsDocument> batch) {
        Query[] queries = new Query[batch.knownSize()];
        for (int i = 0; i < batch.knownSize(); i++) {
            queries[i] = this.makeKeyQuery(batch.get(i));
        }
        return queries;
    }
}
