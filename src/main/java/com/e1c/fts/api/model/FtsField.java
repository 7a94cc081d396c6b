package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

/**
 * A named text of a document, indexed as a tokenized field of its own.
 */
@Dto
public class FtsField {
	public String id;
	public String value;

	public static FtsField of(String id, String value) {
		FtsField field = new FtsField();
		field.id = id;
		field.value = value;
		return field;
	}
}
