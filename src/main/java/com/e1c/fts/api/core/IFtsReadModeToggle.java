package com.e1c.fts.api.core;

import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.meta.Nullable;

import java.util.concurrent.CancellationException;

public interface IFtsReadModeToggle
{
	/**
	 * Switches idle indices to read mode; returns how many were switched.
	 */
	int tryToggleToReadMode(@Nullable ICancellationHandle cancel) throws CancellationException;
}
