/*
 * Processing info tied to one index, giving the index and its name.
 */
package com.e1c.fts.api.core;

public interface IFtsIndexProcessingInfo extends IFtsProcessingInfo
{
	IFtsIndex getIndex();

	String getIndexName();
}
