package com.e1c.fts.api.core;

import com.e1c.meta.ReturnNull;

/**
 * Tokenizer of a database. The name is what the db info file stores.
 */
public enum FtsTokenizer
{
	Standard,
	Decompose;

	/**
	 * Case-insensitive. Empty or blank text means no tokenizer was given and gives null.
	 * @throws IllegalArgumentException for an unknown name
	 */
	@ReturnNull
	public static FtsTokenizer fromRawText(String text)
	{
		if (text == null)
			return null;
		String name = text.trim();
		if (name.isEmpty())
			return null;
		for (FtsTokenizer t : values())
		{
			if (t.name().equalsIgnoreCase(name))
				return t;
		}
		throw new IllegalArgumentException("Unknown tokenizer: " + text);
	}
}
