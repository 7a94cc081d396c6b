package com.e1c.base;

/**
 * An object together with whether it was just created (isNew) or already existed.
 */
public class MaybeNew<T> {

	public T obj;
	public boolean isNew;

	public MaybeNew(T obj, boolean isNew) {
		this.obj = obj;
		this.isNew = isNew;
	}

	public static <T> MaybeNew<T> asNew(T obj) {
		return new MaybeNew<>(obj, true);
	}

	public static <T> MaybeNew<T> asOld(T obj) {
		return new MaybeNew<>(obj, false);
	}
}
