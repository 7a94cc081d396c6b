package com.e1c.fts.api.core;

/**
 * Marks an object that is being processed, for example an index being closed or removed.
 */
public interface IFtsProcessingInfo
{
}
