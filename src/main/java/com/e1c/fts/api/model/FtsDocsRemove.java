package com.e1c.fts.api.model;

import com.e1c.meta.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A remove request: whole indices, and documents matching queries in given indices.
 */
@Dto
public class FtsDocsRemove {
	public List<String> indexNames = new ArrayList<>();
	public List<Query> queries = new ArrayList<>();

	@Dto
	public static class Query {
		public String query;
		public String index;

		public Query(String query, String index) {
			this.query = query;
			this.index = index;
		}
	}
}
