package com.e1c.fts.api.core;

import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.meta.Nullable;

import java.util.concurrent.CancellationException;

public interface IFtsDbWarmUp
{
	/**
	 * Warms up idle indices; returns how many were warmed.
	 */
	int tryWarmUp(@Nullable ICancellationHandle cancel) throws CancellationException;
}
