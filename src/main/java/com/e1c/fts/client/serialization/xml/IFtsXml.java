/*
 * Tag and attribute names shared by the XML readers and writers; any reader and writer that use
 * the same constant change together if its text changes, so editing one changes the format in both
 * directions. Implementers such as FtsResultsXmlWriter and FtsSchemaXml use the root names
 * unqualified (results, schema) and the nested names qualified, such as Results.total. Equal texts
 * like id, index and doc recur in several nested interfaces, and the qualifier picks the element
 * they belong to. IFtsXmlRoot supplies Encoding, which writeDocument uses for both the serializer
 * and the document declaration.
 */
package com.e1c.fts.client.serialization.xml;

import com.e1c.fts.api.model.IFtsXmlRoot;

/**
 * Tag and attribute names of the XML forms. Each nested interface holds the names used inside the
 * element of the same name.
 */
interface IFtsXml extends IFtsXmlRoot {

	/**
	 * Root element names; openRoot compares the first element's name with these exactly.
	 */
	public static final String docset = "docset";
	public static final String schema = "schema";
	public static final String remove = "remove";
	public static final String results = "results";
	public static final String search = "search";
	public static final String fragments = "fragments";

	public interface Docset {
		public static final String id = "id";
		public static final String index = "index";
		public static final String doc = "doc";
	}

	public interface Schema {
		public static final String index = "index";
		public static final String version = "version";
		public static final String attr = "attr";
		public static final String field = "field";
	}

	/**
	 * The constant for the default-value attribute is named defaultValue because default is a Java
	 * keyword.
	 */
	public interface AttrDef {
		public static final String id = "id";
		public static final String type = "type";
		public static final String key = "key";
		public static final String stored = "stored";
		public static final String defaultValue = "default";
	}

	public interface FieldDef {
		public static final String id = "id";
	}

	public interface Doc {
		public static final String event = "event";
		public static final String attr = "attr";
		public static final String field = "field";
		public static final String title = "title";
		public static final String tags = "tags";
		public static final String content = "content";
	}

	public interface Attr {
		public static final String id = "id";
		public static final String type = "type";
		public static final String stored = "stored";
	}

	public interface Field {
		public static final String id = "id";
	}

	public interface Remove {
		public static final String index = "index";
		public static final String query = "query";
	}

	public interface RemoveIndex {
		public static final String name = "name";
	}

	public interface RemoveQuery {
		public static final String index = "index";
	}

	/**
	 * shortFragments and longFragments hold "short" and "long", which are Java keywords and cannot
	 * be field names.
	 */
	public interface Query {
		public static final String skip = "skip";
		public static final String take = "take";
		public static final String overflow = "overflow";
		public static final String timeout = "timeout";
		public static final String shortFragments = "short";
		public static final String longFragments = "long";
		public static final String query = "query";
		public static final String scope = "scope";
		public static final String locale = "locale";
		public static final String language = "language";
		public static final String load = "load";
		public static final String indices = "indices";
		public static final String doc = "doc";
	}

	public interface Indices {
		public static final String regex = "regex";
		public static final String invert = "invert";
		public static final String index = "index";
	}

	public interface DocRef {
		public static final String reader = "reader";
		public static final String num = "num";
	}

	/**
	 * FtsResultsXmlWriter writes total through waitTime as root attributes, with searchTime and
	 * waitTime in milliseconds, query and scope as text children, and doc once per found document.
	 */
	public interface Results {
		public static final String total = "total";
		public static final String skip = "skip";
		public static final String take = "take";
		public static final String overflow = "overflow";
		public static final String timeExceeded = "timeExceeded";
		public static final String searchTime = "searchTime";
		public static final String waitTime = "waitTime";
		public static final String query = "query";
		public static final String scope = "scope";
		public static final String doc = "doc";
	}

	/**
	 * Written in this order: index, reader, num and score as attributes, then path, title and
	 * generatedTitle, attr elements, shortFragment and longFragment as children.
	 */
	public interface FoundDoc {
		public static final String index = "index";
		public static final String reader = "reader";
		public static final String num = "num";
		public static final String score = "score";
		public static final String path = "path";
		public static final String title = "title";
		public static final String generatedTitle = "generatedTitle";
		public static final String attr = "attr";
		public static final String shortFragment = "shortFragment";
		public static final String longFragment = "longFragment";
	}

	/**
	 * The id attribute of an attr child of a found doc; the attribute value is the element text.
	 */
	public interface FoundAttr {
		public static final String id = "id";
	}
}
