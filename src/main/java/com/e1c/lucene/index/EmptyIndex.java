package com.e1c.lucene.index;

import com.e1c.meta.Immutable;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * An index without documents, searched in place of an index that has no searcher.
 */
@Threadsafe
@Immutable
public class EmptyIndex
{
	protected final MultiReader reader;

	public EmptyIndex()
	{
		try {
			reader = new MultiReader();
		} catch (IOException e) {
			// a reader without sub-readers opens no files
			throw new UncheckedIOException(e);
		}
	}

	public IndexSearcher newSearcher()
	{
		return new IndexSearcher(reader);
	}
}
