package com.e1c.base.convert;

/**
 * Converts a value of the origin type into a value of the target type.
 *
 * @param <S> origin (source) type
 * @param <T> target type
 */
public interface IDirectConvert<S, T> {

	Class<?> getOriginType();

	Class<?> getTargetType();

	T convert(S value);
}
