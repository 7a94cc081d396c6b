package com.e1c.fts.parsers;

import com.e1c.base.KeyValue;
import com.e1c.core.collection.LineList;

public class Lucene1cParserConfig implements Cloneable {

	public String defaultField = "content";
	public String[] textFields = new String[] { "content" };
	/**
	 * Alias of a field (key) and the field it stands for (value).
	 */
	public LineList<KeyValue<String, String>> fieldAliases = new LineList<>();

	/**
	 * A prefix query needs at least this many letters or digits before its wildcard.
	 */
	public int minAlphaPrefixLen = 3;
	public float defaultBoost = 1.0f;
	public int fuzzyFixedPrefixLen = 0;
	/**
	 * A value below 1 is a similarity, a whole value is the number of edits.
	 */
	public Number defaultFuzzyTerm = 1.0f;
	public NearDistance defaultNearDistance = new NearDistance(10, 0);
	/**
	 * Without stemming a plain word also finds the words it begins.
	 */
	public boolean stemmingAsWildcard = false;

	@Override
	public Lucene1cParserConfig clone() {
		try {
			Lucene1cParserConfig cfg = (Lucene1cParserConfig) super.clone();
			cfg.fieldAliases = new LineList<>(fieldAliases);
			return cfg;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
