package com.e1c.lucene.search;

import com.e1c.base.time.Duration;
import com.e1c.lucene.search.rewriters.SpanNearQueryLimits;
import com.e1c.lucene.text.FragmentConfig;
import com.e1c.meta.Dto;
import com.e1c.meta.Nullable;

/**
 * Settings of a search engine.
 */
@Dto
public class SearchEngineConfig implements Cloneable
{
	/**
	 * Fields a word without a field is searched in.
	 */
	public String[] textFields = new String[] { "content", "title" };
	public String contentField = "content";
	public String titleField = "title";

	public FragmentConfig shortFrag = new FragmentConfig();
	/**
	 * Null means no long fragments.
	 */
	@Nullable
	public FragmentConfig longFrag = newLongFragmentConfig();

	/**
	 * A search stops collecting hits after this time and returns what it found; null or zero means
	 * no limit.
	 */
	@Nullable
	public Duration searchTimeout = Duration.ofMinutes(1);

	/**
	 * Null means no limits.
	 */
	@Nullable
	public SpanNearQueryLimits spanNearQueryLimits = new SpanNearQueryLimits();

	protected static FragmentConfig newLongFragmentConfig()
	{
		FragmentConfig cfg = new FragmentConfig();
		cfg.fragmentSize = 300;
		cfg.maxNumFragments = 5;
		return cfg;
	}

	@Override
	public SearchEngineConfig clone()
	{
		SearchEngineConfig cfg;
		try {
			cfg = (SearchEngineConfig) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		if (textFields != null) {
			cfg.textFields = textFields.clone();
		}
		cfg.shortFrag = shortFrag.clone();
		if (longFrag != null) {
			cfg.longFrag = longFrag.clone();
		}
		if (spanNearQueryLimits != null) {
			cfg.spanNearQueryLimits = spanNearQueryLimits.clone();
		}
		return cfg;
	}
}
