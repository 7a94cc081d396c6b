package com.e1c.base.collection;

import com.e1c.meta.ReturnNull;

/**
 * Optional abilities of an enumeration.
 */
public interface IEnumerationProps<T> {

	/** The size view, or null when the size is not known. */
	@ReturnNull
	IKnownSize asKnownSize();

	/** True when the enumeration never ends. */
	boolean isInfinityItems();

	/** The skip view, or null when items cannot be skipped. */
	@ReturnNull
	ICanSkip asCanSkip();
}
