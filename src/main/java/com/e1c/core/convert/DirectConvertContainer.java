package com.e1c.core.convert;

import com.e1c.base.convert.IDirectConvert;
import com.e1c.base.convert.INeedTextConvert;
import com.e1c.base.exception.ObjectNotFoundException;
import com.e1c.meta.ReturnNull;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Converters found by their origin and target types. Converters from text are also kept by their
 * target type alone. A converter is looked up for the given class first, then for its
 * superclasses and interfaces, nearest first.
 */
public class DirectConvertContainer implements INeedTextConvert {

	/**
	 * Converters from text, by target type.
	 */
	protected final Map<Class<?>, IDirectConvert> fromText = new HashMap<>();

	/**
	 * Converters by origin type, then by target type.
	 */
	protected final Map<Class<?>, Map<Class<?>, IDirectConvert>> fromTo = new HashMap<>();

	/**
	 * Registers the converter under its origin and target types, replacing one registered there
	 * before; a converter from String is also registered as the converter from text to its target
	 * type.
	 */
	public void add(IDirectConvert<?, ?> converter) {
		Class<?> origin = converter.getOriginType();
		Class<?> target = converter.getTargetType();
		fromTo.computeIfAbsent(origin, k -> new HashMap<>()).put(target, converter);
		if (origin == String.class) {
			fromText.put(target, converter);
		}
	}

	@Override
	public IDirectConvert<String, ?> fromText(Class<?> toType) throws ObjectNotFoundException {
		IDirectConvert<String, ?> converter = fromText.get(toType);
		if (converter == null) {
			throw new ObjectNotFoundException("No converter from text to " + toType.getName());
		}
		return converter;
	}

	@Override
	public IDirectConvert<?, String> toText(Class<?> fromType) throws ObjectNotFoundException {
		IDirectConvert<?, String> converter = find(fromType, String.class);
		if (converter == null) {
			throw new ObjectNotFoundException("No converter from " + fromType.getName() + " to text");
		}
		return converter;
	}

	/**
	 * The converter to the target type from the origin type or the nearest of its supertypes;
	 * null when there is none.
	 */
	@ReturnNull
	protected IDirectConvert find(Class<?> origin, Class<?> target) {
		Set<Class<?>> seen = new HashSet<>();
		Queue<Class<?>> queue = new ArrayDeque<>();
		queue.add(origin);
		while (!queue.isEmpty()) {
			Class<?> type = queue.remove();
			if (!seen.add(type)) {
				continue;
			}
			Map<Class<?>, IDirectConvert> toMap = fromTo.get(type);
			IDirectConvert converter = toMap == null ? null : toMap.get(target);
			if (converter != null) {
				return converter;
			}
			if (type.getSuperclass() != null) {
				queue.add(type.getSuperclass());
			}
			for (Class<?> iface : type.getInterfaces()) {
				queue.add(iface);
			}
		}
		return null;
	}
}
