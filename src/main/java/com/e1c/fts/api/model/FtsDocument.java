package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Dto
public class FtsDocument implements Cloneable {
	/**
	 * Position of the document in its docset, counted from 0.
	 */
	public int index;
	public FtsEvent event = FtsEvent.Update;
	public IFtsDocSchema schema;
	/**
	 * Keyed by attribute id.
	 */
	public Map<String, FtsAttr> attrs = new LinkedHashMap<>();
	/**
	 * Keyed by field id.
	 */
	public Map<String, FtsField> fields = new LinkedHashMap<>();
	public String title;
	public String tags;
	/**
	 * The text in blocks; long text is split into several Lucene documents.
	 */
	public List<String> content = new ArrayList<>();

	public String getIndexName() {
		return schema.getId().getIndexName();
	}

	/**
	 * Shallow: the copy shares the maps and the content list until they are replaced.
	 */
	@Override
	public FtsDocument clone() {
		try {
			return (FtsDocument) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
