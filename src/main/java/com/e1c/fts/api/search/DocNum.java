package com.e1c.fts.api.search;

import com.e1c.meta.Immutable;

/**
 * A found document: the index of its reader in the searched list and its number there.
 */
@Immutable
public class DocNum
{
	public final int iReader;
	public final int docNum;

	public DocNum(int iReader, int docNum)
	{
		this.iReader = iReader;
		this.docNum = docNum;
	}
}
