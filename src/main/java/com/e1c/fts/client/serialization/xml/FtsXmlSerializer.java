/*
 * Holds one reader or writer of each kind, created with the serializer and shared by every getter
 * call, and returns each one only through its interface type. FtsSchemaXml answers both schema
 * getters, and FtsQueryXml answers the search-query reader, the search-query writer and the
 * fragments-query reader, so several getters return the same object. The final fields mean a
 * serializer keeps these instances for its whole life.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.model.IFtsDocSchemaReader;
import com.e1c.fts.api.model.IFtsDocSchemaWriter;
import com.e1c.fts.api.model.IFtsDocsRemoveReader;
import com.e1c.fts.api.model.IFtsDocsetReader;
import com.e1c.fts.api.model.IFtsDocsetWriter;
import com.e1c.fts.api.model.IFtsFragmentsQueryReader;
import com.e1c.fts.api.model.IFtsResultWriter;
import com.e1c.fts.api.model.IFtsSearchQueryReader;
import com.e1c.fts.api.model.IFtsSearchQueryWriter;
import com.e1c.meta.Threadsafe;

/**
 * Hands out the XML readers and writers. They keep no state, so one instance of each serves all
 * callers.
 */
@Threadsafe
public class FtsXmlSerializer {

	/**
	 * Replacing one of these fields changes every getter that returns it, such as both schema
	 * getters here.
	 */
	protected final FtsSchemaXml schemaXml = new FtsSchemaXml();
	protected final FtsDocsetXmlReader docsetReader = new FtsDocsetXmlReader();
	protected final FtsDocsetXmlWriter docsetWriter = new FtsDocsetXmlWriter();
	protected final FtsDocsRemoveXmlReader removeReader = new FtsDocsRemoveXmlReader();
	protected final FtsResultsXmlWriter resultWriter = new FtsResultsXmlWriter();
	protected final FtsQueryXml queryXml = new FtsQueryXml();

	public IFtsDocSchemaReader getSchemaReader() {
		return schemaXml;
	}

	public IFtsDocSchemaWriter getSchemaWriter() {
		return schemaXml;
	}

	public IFtsDocsetReader getDocsetReader() {
		return docsetReader;
	}

	public IFtsDocsetWriter getDocsetWriter() {
		return docsetWriter;
	}

	public IFtsDocsRemoveReader getDocsRemoveReader() {
		return removeReader;
	}

	public IFtsResultWriter getResultWriter() {
		return resultWriter;
	}

	public IFtsSearchQueryReader getSearchQueryReader() {
		return queryXml;
	}

	public IFtsSearchQueryWriter getSearchQueryWriter() {
		return queryXml;
	}

	public IFtsFragmentsQueryReader getFragmentsQueryReader() {
		return queryXml;
	}
}
