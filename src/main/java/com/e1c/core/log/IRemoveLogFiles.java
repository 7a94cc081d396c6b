package com.e1c.core.log;

import com.e1c.base.time.IDateTime;
import com.e1c.meta.Nullable;

import java.util.function.BiConsumer;

/**
 * A log handler that can remove its old log files.
 */
public interface IRemoveLogFiles {

	/**
	 * Removes the log files of the days from fromInclusive to toInclusive. onFile, when given,
	 * gets each file path with null after it was removed, or with the error when it could not be.
	 */
	void removeLogFiles(IDateTime fromInclusive, IDateTime toInclusive, @Nullable BiConsumer<String, Exception> onFile);
}
