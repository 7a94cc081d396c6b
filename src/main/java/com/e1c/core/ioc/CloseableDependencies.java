package com.e1c.core.ioc;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.ioc.SimpleDependencies;
import com.e1c.core.MayClose;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A dependency table that closes all it holds. close goes through the public fields in the order
 * of their declaration, superclass fields first; nested dependency tables come last, because they
 * share holders with this table and those must stay open while the owners above close. Values
 * that are not closeable are passed over (see MayClose); a failure does not stop the closing of
 * the rest and is thrown at the end.
 */
public abstract class CloseableDependencies<T extends CloseableDependencies<T>> extends SimpleDependencies<T> {

	@Override
	public void close() {
		List<Class<?>> classes = new ArrayList<>();
		for (Class<?> c = getClass(); c != CloseableDependencies.class; c = c.getSuperclass()) {
			classes.add(0, c);
		}
		List<Object> items = new ArrayList<>();
		List<Object> tables = new ArrayList<>();
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int mod = f.getModifiers();
				if (!Modifier.isPublic(mod) || Modifier.isStatic(mod)) {
					continue;
				}
				Object value;
				try {
					value = f.get(this);
				} catch (IllegalAccessException e) {
					throw ErrorWrap.toRuntimeException(e);
				}
				if (value instanceof SimpleDependencies) {
					if (value != this) {
						tables.add(value);
					}
				} else if (value != null) {
					items.add(value);
				}
			}
		}
		items.addAll(tables);
		MayClose.closeItems(items.toArray());
	}
}
