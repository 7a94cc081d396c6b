package com.e1c.fts.api.model;

import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.meta.Dto;

/**
 * Results of a search or a fragments query. The documents are read lazily while enumerated, so the
 * results must be closed.
 */
@Dto
public class FtsResults implements AutoCloseable {
	public String scopeQuery;
	public String userQuery;
	public int skip;
	public int take;
	public long total;
	/**
	 * True when docs reads from an open search.
	 */
	public boolean streamed;
	public boolean timeExceeded;
	public boolean overflow;
	public long searchTimeMillis;
	public long waitTimeMillis;
	public CloseableEnumeration<FtsFoundDoc> docs;

	@Override
	public void close() {
		if (docs != null) {
			docs.close();
		}
	}
}
