package com.e1c.core.collection;

import com.e1c.base.collection.ICanSkip;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.meta.ReturnNull;

/**
 * Props of an enumeration without any ability: size unknown, finite, no skipping.
 */
public class NullEnumerationProps<T> implements IEnumerationProps<T> {

	@ReturnNull
	@Override
	public IKnownSize asKnownSize() {
		return null;
	}

	@Override
	public boolean isInfinityItems() {
		return false;
	}

	@ReturnNull
	@Override
	public ICanSkip asCanSkip() {
		return null;
	}
}
