package com.e1c.lucene.search;

import java.util.HashMap;

import org.apache.lucene.index.IndexableField;

/**
 * Stored fields of a found document by name; of a field with several values, the first one.
 */
public class PreloadFields extends HashMap<String, IndexableField>
{
	private static final long serialVersionUID = 1L;
}
