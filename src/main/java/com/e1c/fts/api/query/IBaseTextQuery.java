package com.e1c.fts.api.query;

/**
 * A part of a text query; toString gives its text in the query syntax.
 */
public interface IBaseTextQuery
{
}
