package com.e1c.fts.api.query;

/**
 * A text query that can be modified. Each modifier returns a new query.
 */
public interface ITextQuery extends IBaseTextQuery
{
	ITextQuery boost(float boost);

	ITextQuery not();

	ITextQuery must();
}
