package com.e1c.fts.api.model;

import com.e1c.base.collection.IReadList;
import com.e1c.core.collection.LineList;
import com.e1c.fts.api.search.DocNum;
import com.e1c.meta.Dto;

/**
 * Asks for the text fragments of documents found earlier, named by reader and document number.
 */
@Dto
public class FtsFragmentsQuery extends FtsBaseSearchQuery {
	public IReadList<DocNum> docNums = new LineList<>();
}
