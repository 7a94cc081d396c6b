package com.e1c.core.collection;

import com.e1c.base.collection.ICanSkip;
import com.e1c.base.collection.IEnumerationProps;
import com.e1c.base.collection.IKnownSize;
import com.e1c.meta.ReturnNull;

import java.util.Enumeration;

/**
 * The props of an enumeration, found from the interfaces it implements.
 */
public class EnumerationProps<T> extends NullEnumerationProps<T> {

	protected final Enumeration<T> en;

	public EnumerationProps(Enumeration<T> en) {
		this.en = en;
	}

	/** The enumeration itself when it has its own props. */
	@SuppressWarnings("unchecked")
	public static <T> IEnumerationProps<T> of(Enumeration<T> en) {
		if (en instanceof IEnumerationProps)
			return (IEnumerationProps<T>) en;
		return new EnumerationProps<>(en);
	}

	@ReturnNull
	@Override
	public IKnownSize asKnownSize() {
		return en instanceof IKnownSize ? (IKnownSize) en : null;
	}

	@ReturnNull
	@Override
	public ICanSkip asCanSkip() {
		return en instanceof ICanSkip ? (ICanSkip) en : null;
	}
}
