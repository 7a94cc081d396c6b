package com.e1c.base.order;

/**
 * The order in which items are given.
 */
public enum Order {
	/** As they come; no sorting. */
	None,
	Ascending
}
