/*
 * Holds the string keys of a database info XML document: the dbInfo root, and under DbInfo the
 * name, locale, tokenizer, estimatedSize and strictSearch keys, with enable under StrictSearch.
 */
package com.e1c.fts.storage;

import com.e1c.fts.api.model.IFtsXmlRoot;

interface IFtsDbInfoFileXml extends IFtsXmlRoot {

	public interface DbInfo {

		public static final String name = "name";
		public static final String locale = "locale";
		public static final String tokenizer = "tokenizer";
		public static final String estimatedSize = "estimatedSize";

		public static final String strictSearch = "strictSearch";
		
		public interface StrictSearch {
			public static final String enable = "enable";
		}

	}

	public static final String dbInfo = "dbInfo";

}
