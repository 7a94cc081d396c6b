package com.e1c.fts.api.model;

import com.e1c.base.time.Duration;
import com.e1c.meta.Dto;

@Dto
public class FtsSearchQuery extends FtsBaseSearchQuery {
	public int skip = 0;
	public int take = 200;
	/**
	 * With more hits than this the results are flagged and carry no documents; 0 turns it off.
	 */
	public int overflow = 0;
	public Duration searchTimeout = Duration.ofMinutes(1);
}
