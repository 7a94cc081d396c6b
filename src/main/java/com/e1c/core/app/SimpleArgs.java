package com.e1c.core.app;

import com.e1c.base.collection.ILineList;
import com.e1c.base.config.SimpleConfig;
import com.e1c.core.collection.LineList;
import com.e1c.meta.NotNull;

/**
 * Base of application argument classes: load fills the public fields of a subclass.
 */
public abstract class SimpleArgs<T extends SimpleArgs<T>> extends SimpleConfig<T> {

	public abstract T load(@NotNull String[] args);

	/**
	 * Values of the system properties name, name1, name2... up to name + maxIndex, in that order.
	 * Missing and empty properties are skipped.
	 */
	protected ILineList<String> loadParams(String name, int maxIndex) {
		LineList<String> values = new LineList<>();
		for (int i = 0; i <= maxIndex; i++) {
			String value = System.getProperty(i == 0 ? name : name + i);
			if (value != null && !value.isEmpty()) {
				values.add(value);
			}
		}
		return values;
	}
}
