package com.e1c.core;

import com.e1c.base.MaybeNew;
import com.e1c.meta.Threadsafe;

import java.util.function.Supplier;

/**
 * Holds one object, created by the first getOrCreate call.
 */
@Threadsafe
public class Singleton<T> {

	protected T obj;
	protected boolean created;

	/**
	 * Only the first call runs the factory and gets isNew true; later calls get the same object
	 * with isNew false. When the factory throws, nothing is kept.
	 */
	public synchronized MaybeNew<T> getOrCreate(Supplier<? extends T> factory) {
		if (created)
			return MaybeNew.asOld(obj);
		obj = factory.get();
		created = true;
		return MaybeNew.asNew(obj);
	}
}
