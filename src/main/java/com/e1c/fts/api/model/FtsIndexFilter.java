package com.e1c.fts.api.model;

import com.e1c.base.collection.IReadList;
import com.e1c.meta.Dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects indices by name. The names are regular expressions when regexes is set; inverted selects
 * the indices that match none of them.
 */
@Dto
public class FtsIndexFilter {
	public List<String> names = new ArrayList<>();
	public boolean regexes;
	public boolean inverted;

	/**
	 * Every index except the given ones.
	 */
	public static FtsIndexFilter exclude(IReadList<String> names) {
		FtsIndexFilter filter = new FtsIndexFilter();
		for (int i = 0; i < names.knownSize(); i++) {
			filter.names.add(names.get(i));
		}
		filter.inverted = true;
		return filter;
	}
}
