package com.e1c.fts.api.changes;

import com.e1c.meta.Immutable;

import java.util.Objects;

/**
 * One record of the change log: what happened and the text about the changed object.
 */
@Immutable
public class FtsLogRecord
{
	public final FtsLogEvent event;
	public final String record;

	public FtsLogRecord(FtsLogEvent event, String record)
	{
		this.event = Objects.requireNonNull(event);
		this.record = Objects.requireNonNull(record);
	}
}
