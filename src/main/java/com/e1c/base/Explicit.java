package com.e1c.base;

/**
 * Whether a call was asked for explicitly (by a user) or comes from a scheduled check.
 */
public enum Explicit {
	No,
	Yes
}
