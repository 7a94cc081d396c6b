/*
 * Reads and writes search queries, and reads fragments queries, as XML. Each reader wraps the
 * stream in a BufferedInputStream and opens the expected root. It then hands the root to readBase,
 * which fills the fields that both query kinds share. The search reader first reads its paging and
 * timeout attributes. Any runtime failure is rethrown through FtsXmlTools.wrap, with a message
 * naming the operation.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.base.locale.LangCode;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.fts.api.model.FtsBaseSearchQuery;
import com.e1c.fts.api.model.FtsFragmentsQuery;
import com.e1c.fts.api.model.FtsIndexFilter;
import com.e1c.fts.api.model.FtsSearchQuery;
import com.e1c.fts.api.model.IFtsFragmentsQueryReader;
import com.e1c.fts.api.model.IFtsSearchQueryReader;
import com.e1c.fts.api.model.IFtsSearchQueryWriter;
import com.e1c.fts.api.search.DocNum;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.xml.XmlReader;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Search queries (&lt;search&gt;) and fragments queries (&lt;fragments&gt;). An empty stream
 * reads as a query with default values, so a request may give its query in the URL alone.
 */
@Stateless
@Threadsafe
public class FtsQueryXml implements IFtsSearchQueryReader, IFtsSearchQueryWriter, IFtsFragmentsQueryReader, IFtsXml {

	@Override
	public FtsSearchQuery readSearchQuery(InputStream stream) {
		try {
			FtsSearchQuery query = new FtsSearchQuery();
			XmlReader reader = FtsXmlTools.openRootOrEmpty(new BufferedInputStream(stream), search);
			// A null reader means no root was found, so the query keeps every value its
			// constructor set.
			if (reader == null) {
				return query;
			}
			// Each attribute falls back to the value already in the query, so an absent attribute
			// keeps the constructor default.
			query.skip = FtsXmlTools.getInt(reader, Query.skip, query.skip);
			query.take = FtsXmlTools.getInt(reader, Query.take, query.take);
			query.overflow = FtsXmlTools.getInt(reader, Query.overflow, query.overflow);
			// -1 marks an absent timeout; only a value of 0 or more sets searchTimeout. For
			// example, timeout="1500" gives Duration.ofMillis(1500), while "-5" leaves the
			// default.
			long timeout = FtsXmlTools.getLong(reader, Query.timeout, -1);
			if (timeout >= 0) {
				query.searchTimeout = Duration.ofMillis(timeout);
			}
			// With null docNums, any doc elements in a search query are ignored.
			readBase(reader, query, null);
			return query;
		} catch (RuntimeException ex) {
			throw FtsXmlTools.wrap("Read search query failed.", ex);
		}
	}

	@Override
	public FtsFragmentsQuery readFragmentsQuery(InputStream stream) {
		try {
			FtsFragmentsQuery query = new FtsFragmentsQuery();
			XmlReader reader = FtsXmlTools.openRootOrEmpty(new BufferedInputStream(stream), fragments);
			if (reader == null) {
				return query;
			}
			// Doc elements are collected here and assigned only after readBase has finished.
			LineList<DocNum> docNums = new LineList<>();
			readBase(reader, query, docNums);
			query.docNums = docNums;
			return query;
		} catch (RuntimeException ex) {
			throw FtsXmlTools.wrap("Read fragments query failed.", ex);
		}
	}

	/**
	 * Fragment flags default to short only, as in a URL without frags. Doc elements are collected
	 * into docNums when it is given.
	 */
	protected void readBase(XmlReader reader, FtsBaseSearchQuery query, LineList<DocNum> docNums) {
		query.shortFragments = FtsXmlTools.getBoolean(reader, Query.shortFragments, true);
		query.longFragments = FtsXmlTools.getBoolean(reader, Query.longFragments, false);
		// Load ids are gathered into a fresh list that always replaces query.attrs, so no load
		// element gives an empty list.
		LineList<String> attrs = new LineList<>();
		FtsXmlTools.readChildren(reader, item -> {
			switch (item.tagName()) {
				case Query.query:
					// Repeated query, scope, locale or language elements overwrite each other, and
					// the last one wins.
					query.userQuery = FtsXmlTools.readText(item).trim();
					break;
				case Query.scope:
					query.scopeQuery = FtsXmlTools.readText(item).trim();
					break;
				case Query.locale:
					query.locale = FtsXmlTools.readText(item).trim();
					break;
				case Query.language:
					query.language = LangCode.of(FtsXmlTools.readText(item));
					break;
				// Blank load ids are dropped; duplicates are kept.
				case Query.load: {
					String id = FtsXmlTools.readText(item).trim();
					if (!id.isEmpty()) {
						attrs.add(id);
					}
					break;
				}
				case Query.indices:
					query.indices = readIndices(item);
					break;
				case Query.doc:
					if (docNums != null) {
						// A missing reader or num attribute reads as 0, so a bare doc element
						// points at document 0 of the first reader.
						docNums.add(new DocNum(FtsXmlTools.getInt(item, DocRef.reader, 0),
								FtsXmlTools.getInt(item, DocRef.num, 0)));
					}
					break;
				default:
					break;
			}
		});
		query.attrs = attrs;
	}

	protected FtsIndexFilter readIndices(XmlReader reader) {
		FtsIndexFilter filter = new FtsIndexFilter();
		// Absent regex and invert attributes leave both flags false, and blank index names are
		// dropped.
		filter.regexes = FtsXmlTools.getBoolean(reader, Indices.regex, false);
		filter.inverted = FtsXmlTools.getBoolean(reader, Indices.invert, false);
		FtsXmlTools.readChildren(reader, item -> {
			if (Indices.index.equals(item.tagName())) {
				String name = FtsXmlTools.readText(item).trim();
				if (!name.isEmpty()) {
					filter.names.add(name);
				}
			}
		});
		return filter;
	}

	@Override
	public void writeSearchQuery(OutputStream stream, FtsSearchQuery query) {
		// Paging and fragment flags are always written, so reading the output back gives these
		// values and not the defaults. The timeout is written only when set, which matches the
		// reader's -1 sentinel.
		FtsXmlTools.writeDocument(stream, true, search, "Write search query failed.", writer -> {
			writer.writeAttr(Query.skip, Integer.toString(query.skip));
			writer.writeAttr(Query.take, Integer.toString(query.take));
			writer.writeAttr(Query.overflow, Integer.toString(query.overflow));
			if (query.searchTimeout != null) {
				writer.writeAttr(Query.timeout, Long.toString(query.searchTimeout.toMillis()));
			}
			writer.writeAttr(Query.shortFragments, Boolean.toString(query.shortFragments));
			writer.writeAttr(Query.longFragments, Boolean.toString(query.longFragments));
			FtsXmlTools.writeNotEmpty(writer, Query.query, query.userQuery);
			FtsXmlTools.writeNotEmpty(writer, Query.scope, query.scopeQuery);
			FtsXmlTools.writeNotEmpty(writer, Query.locale, query.locale);
			// A null language writes no element, and reading the output back then leaves the
			// language as the query was constructed.
			if (query.language != null) {
				FtsXmlTools.writeNotEmpty(writer, Query.language, query.language.code);
			}
			if (query.attrs != null) {
				for (String id : query.attrs) {
					writer.writeSimpleTag(Query.load, id);
				}
			}
			// Both index flags are written out explicitly, so on reading back they do not depend
			// on the reader's false defaults.
			if (query.indices != null) {
				writer.startTag(Query.indices);
				writer.writeAttr(Indices.regex, Boolean.toString(query.indices.regexes));
				writer.writeAttr(Indices.invert, Boolean.toString(query.indices.inverted));
				for (String name : query.indices.names) {
					writer.writeSimpleTag(Indices.index, name);
				}
				writer.endTag(Query.indices);
			}
		});
	}
}
