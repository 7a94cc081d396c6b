/*
 * Serializes a search result into one XML document through FtsXmlTools.writeDocument, which writes
 * the results root around the lambda and turns any runtime failure into an FtsSerializeException
 * unless it already is an FtsException. The lambda puts the totals and flags on the root as
 * attributes first, then adds the user query and scope as child elements, then passes each found
 * document to writeDoc. The documents are pulled from the results' enumeration while the output is
 * written, so they are never collected first.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.model.FtsFoundDoc;
import com.e1c.fts.api.model.FtsResults;
import com.e1c.fts.api.model.IFtsResultWriter;
import com.e1c.meta.Stateless;
import com.e1c.meta.Threadsafe;
import com.e1c.xml.XmlWriter;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes &lt;results&gt; with the totals as attributes, the queries, and one doc element per
 * found document, read from the results while writing.
 */
@Stateless
@Threadsafe
public class FtsResultsXmlWriter implements IFtsResultWriter, IFtsXml {

	@Override
	public void writeResults(OutputStream stream, FtsResults res) {
		// The false turns off auto-indent, so results come out without line breaks, unlike
		// schemas.
		FtsXmlTools.writeDocument(stream, false, results, "Write results failed.", writer -> {
			writer.writeAttr(Results.total, Long.toString(res.total));
			writer.writeAttr(Results.skip, Integer.toString(res.skip));
			writer.writeAttr(Results.take, Integer.toString(res.take));
			writer.writeAttr(Results.overflow, Boolean.toString(res.overflow));
			writer.writeAttr(Results.timeExceeded, Boolean.toString(res.timeExceeded));
			writer.writeAttr(Results.searchTime, Long.toString(res.searchTimeMillis));
			writer.writeAttr(Results.waitTime, Long.toString(res.waitTimeMillis));
			// An empty or null query or scope leaves its element out entirely rather than writing
			// an empty one.
			FtsXmlTools.writeNotEmpty(writer, Results.query, res.userQuery);
			FtsXmlTools.writeNotEmpty(writer, Results.scope, res.scopeQuery);
			// A null enumeration writes a results element with no doc children; otherwise the
			// enumeration is drained here.
			if (res.docs != null) {
				while (res.docs.hasMoreElements()) {
					writeDoc(writer, res.docs.nextElement());
				}
			}
		});
	}

	/**
	 * Writes one doc element: index, reader, num and score as attributes, then path, title and
	 * generated title when not empty, one attr element per attribute with its id as attribute and
	 * its value as text, and the two fragments last; a score of 0.5f comes out as "0.5".
	 */
	protected void writeDoc(XmlWriter writer, FtsFoundDoc doc) {
		writer.startTag(Results.doc);
		writer.writeAttr(FoundDoc.index, doc.indexName);
		writer.writeAttr(FoundDoc.reader, Integer.toString(doc.iReader));
		writer.writeAttr(FoundDoc.num, Integer.toString(doc.docNum));
		writer.writeAttr(FoundDoc.score, Float.toString(doc.score));
		FtsXmlTools.writeNotEmpty(writer, FoundDoc.path, doc.path);
		FtsXmlTools.writeNotEmpty(writer, FoundDoc.title, doc.title);
		FtsXmlTools.writeNotEmpty(writer, FoundDoc.generatedTitle, doc.generatedTitle);
		// Map iteration order sets the order of the attr elements.
		if (doc.attrs != null) {
			for (Map.Entry<String, String> kv : doc.attrs.entrySet()) {
				writer.startTag(FoundDoc.attr);
				writer.writeAttr(FoundAttr.id, kv.getKey());
				writer.writeText(kv.getValue());
				writer.endTag(FoundDoc.attr);
			}
		}
		FtsXmlTools.writeNotEmpty(writer, FoundDoc.shortFragment, doc.shortFragment);
		FtsXmlTools.writeNotEmpty(writer, FoundDoc.longFragment, doc.longFragment);
		writer.endTag(Results.doc);
	}
}
