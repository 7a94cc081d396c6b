package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.Map;

@Dto
public class FtsFoundDoc {
	public String indexName;
	public String path;
	public String title;
	public String generatedTitle;
	public float score;
	public String shortFragment;
	public String longFragment;
	/**
	 * Attribute id to the value as text.
	 */
	public Map<String, String> attrs;
	/**
	 * The reader (index position in the search) and the document number in it; a fragments query
	 * names documents by this pair.
	 */
	public int iReader;
	public int docNum;
}
