package com.e1c.fts.api.changes;

/**
 * Kind of a change log record. The value is one decimal digit, as stored in the log.
 */
public enum FtsLogEvent
{
	Unknown(0),
	New(1),
	Update(2),
	Delete(3);

	public final int value;

	FtsLogEvent(int value)
	{
		this.value = value;
	}

	/**
	 * An unknown value gives Unknown.
	 */
	public static FtsLogEvent valueOf(int value)
	{
		for (FtsLogEvent ev : values())
		{
			if (ev.value == value)
				return ev;
		}
		return Unknown;
	}
}
