/*
 * Turns FtsDocument values into Lucene Documents, one for each content portion. Each Document
 * starts with a schema-version field, then the converted attributes, the free-text fields, the
 * title and the tags. Content either goes into that Document directly or is split, so that each
 * portion gets a copy of the shared fields plus its own content field. A batch call converts
 * documents in order, appends all their Lucene Documents to one flat list, and records apart the
 * documents that threw and those that converted with some bad attributes, so a caller can later
 * blank out a bad document's entries by position.
 */
package com.e1c.fts.convert;

import com.e1c.base.IIndexValue;
import com.e1c.base.IndexValue;
import com.e1c.base.collection.IReadList;
import com.e1c.base.collection.IReadMap;
import com.e1c.base.convert.IDirectConvert;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.MapSeldomPut;
import com.e1c.fts.api.model.FtsAttr;
import com.e1c.fts.api.model.FtsDocument;
import com.e1c.fts.api.model.FtsField;
import com.e1c.fts.api.model.IFtsAttrDef;
import com.e1c.fts.api.model.IFtsDocSchema;
import com.e1c.lucene.document.VecTextField;
import com.e1c.meta.Dto;
import com.e1c.meta.Stateless;

import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.index.IndexableField;

@Stateless
public class LuceneDocConverter {

    protected final IFtsAttrToFieldConverters converters;
    /**
     * Upper bound on the length of one content field; the constructor raises anything below 128 to
     * 128, so 50 becomes 128.
     */
    protected final int maxLuceneFieldSize;
    /**
     * When true, the title goes to the splitter along with the content, and the single-field
     * shortcut is taken only for empty content.
     */
    protected boolean copyTitleToContent = false;
    protected DocContentSplitter contentSplitter;

    public LuceneDocConverter(IFtsAttrToFieldConverters converters, int maxLuceneFieldSize, boolean copyTitleToContent) {
        this.converters = Objects.requireNonNull(converters);
        this.maxLuceneFieldSize = Math.max(128, maxLuceneFieldSize);
        this.copyTitleToContent = copyTitleToContent;
        this.contentSplitter = new DocContentSplitter(this.maxLuceneFieldSize);
    }

    @Dto
    public static class ConvertBatchResults {

        public IReadList<FtsDocument> sourceBatch;
        /**
         * Lucene Documents of all converted documents in batch order; a document split into n
         * portions fills n consecutive slots.
         */
        public LineList<Iterable<? extends IndexableField>> luceneDocs;
        /**
         * Keyed by position in the source batch; such documents add nothing to luceneDocs.
         */
        public IReadMap<Integer, Exception> failedDocuments;
        /**
         * Keyed by the position of the document's first entry in luceneDocs, not by its batch
         * position.
         */
        public IReadMap<Integer, ConvertResults> badDocuments;

        /**
         * Sets to null every luceneDocs slot of the bad document whose first entry is at index and
         * returns how many slots that was, so a caller can step past them; a bad document with
         * three portions at slot 5 nulls slots 5, 6 and 7 and returns 3. An index that is not a
         * bad-document key gives 0 and changes nothing.
         */
        public int skipBadDocuments(int index) {
            ConvertResults c = badDocuments.get(index);
            if (c == null || c.luceneDocs == null) {
                return 0;
            }
            for (int i = 0; i < c.luceneDocs.size(); i++) {
                luceneDocs.set(index + i, null);
            }
            return c.luceneDocs.size();
        }
    }

    @Dto
    public static class ConvertResults {

        public IIndexValue<FtsDocument> originalDoc;
        public LineList<Document> luceneDocs;
        public Map<String, Exception> badAttrs;
    }

    public ConvertBatchResults convert(IReadList<FtsDocument> batch) {
        ConvertBatchResults results = new ConvertBatchResults();
        results.luceneDocs = new LineList<>(batch.knownSize());
        results.sourceBatch = batch;
        MapSeldomPut<Integer, Exception> failedDocuments = new MapSeldomPut<>();
        MapSeldomPut<Integer, ConvertResults> badDocuments = new MapSeldomPut<>();
        for (int i = 0; i < batch.knownSize(); i++) {
            ConvertResults cr = null;
            try {
                cr = convert(batch.get(i), i);
            } catch (Exception e) {
                // A throwing document is recorded under its batch position and skipped, so later
                // documents still convert.
                failedDocuments.put(i, e);
                continue;
            }
            if (cr.badAttrs.size() > 0) {
                // The list size before addAll is where this document's first Lucene Document
                // lands; after earlier documents produced 4 entries it is 4.
                int iFirst = results.luceneDocs.size();
                badDocuments.put(iFirst, cr);
            }
            results.luceneDocs.addAll(cr.luceneDocs);
        }
        results.badDocuments = badDocuments.getReadMap();
        results.failedDocuments = failedDocuments.getReadMap();
        return results;
    }

    public ConvertResults convert(FtsDocument doc) {
        return convert(doc, 0);
    }

    /**
     * iDoc is only stored with the original document in the result and plays no part in the
     * conversion.
     */
    public ConvertResults convert(FtsDocument doc, int iDoc) {
        final IFtsDocSchema schema = doc.schema;
        int version = schema.getId().getSchemaVersion();
        Document document = new Document();
        // The version is added twice: as an IntPoint so it can be searched, and as a StoredField
        // so it can be read back from hits.
        document.add(new IntPoint("_ver", version));
        document.add(new StoredField("_ver", version));
        // A failing unique-key attribute throws out of this call, and no result is built.
        final MapSeldomPut<String, Exception> badAttrs = addAttrs(document, doc);
        for (FtsField f : doc.fields.values()) {
            Field field = textToField(f.id, f.value);
            document.add(field);
        }
        if (doc.title != null) {
            Field field = textToField("title", doc.title);
            document.add(field);
        }
        if (doc.tags != null) {
            Field field = textToField("tags", doc.tags);
            document.add(field);
        }

        ConvertResults results = new ConvertResults();
        results.originalDoc = IndexValue.of(iDoc, doc);
        results.badAttrs = badAttrs.getMap();
        results.luceneDocs = new LineList<>();

        // One content string within the size limit: the base Document itself takes the content and
        // is the only result.
        if (this.isSimpleContent(doc)) {
            Field field = textToField("content", doc.content.get(0));
            document.add(field);
            results.luceneDocs.add(document);
            return results;
        }

        String title = "";
        if (copyTitleToContent && doc.title != null) {
            title = doc.title;
        }
        // Each portion gets a fresh copy of the base Document, so all portions share the version,
        // attributes, fields, title and tags; if the splitter yields no portion, luceneDocs stays
        // empty.
        Enumeration<String> portions = contentSplitter.splitContent(title, doc.content);
        while (portions.hasMoreElements()) {
            String contentPortion = portions.nextElement();
            final Document copy = this.copyDoc(document);
            Field field = textToField("content", contentPortion);
            copy.add(field);
            results.luceneDocs.add(copy);
        }
        return results;
    }

    /**
     * A converter lookup failure is not caught. A conversion error on a unique-key attribute is
     * rethrown, which fails the whole document; any other error is recorded under the attribute
     * id, and that attribute adds no fields.
     */
    protected MapSeldomPut<String, Exception> addAttrs(Document to, FtsDocument from) {
        MapSeldomPut<String, Exception> badAttrs = new MapSeldomPut<>();
        Field[] fields;
        for (FtsAttr docAttr : from.attrs.values()) {
            IDirectConvert<FtsAttr, Field[]> conv = converters.getConverter(docAttr.type);
            fields = null;
            try {
                fields = conv.convert(docAttr);
            } catch (Exception ex) {
                if (from.schema.getAttrs().get(docAttr.id).isUniqueKey()) {
                    throw ex;
                }
                badAttrs.put(docAttr.id, ex);
            }
            if (fields != null) {
                for (Field field : fields) {
                    to.add(field);
                }
            }
        }
        return badAttrs;
    }

    public boolean isSimpleContent(FtsDocument doc) {
        // When the title is copied into content, this forces the split path for any non-empty
        // content, even for one short portion; the splitter gives no portion for empty content.
        return doc.content.size() == 1 && (!copyTitleToContent || doc.content.get(0).isEmpty()) && doc.content.get(0).length() <= maxLuceneFieldSize;
    }

    protected Field textToField(String id, String text) {
        return new VecTextField(id, text, Field.Store.YES);
    }

    /**
     * Shallow copy: the new Document holds the same field objects as the original, and adding
     * content only to the copies keeps each portion's content out of the others.
     */
    protected Document copyDoc(Document doc) {
        Document copy = new Document();
        for (IndexableField field : doc) {
            copy.add(field);
        }
        return copy;
    }
}
