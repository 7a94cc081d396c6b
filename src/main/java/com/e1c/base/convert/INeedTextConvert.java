package com.e1c.base.convert;

import com.e1c.base.exception.ObjectNotFoundException;

/**
 * Converters between text and values of other types.
 */
public interface INeedTextConvert {

	/**
	 * @throws ObjectNotFoundException if there is no converter from text to the type
	 */
	IDirectConvert<String, ?> fromText(Class<?> toType) throws ObjectNotFoundException;

	/**
	 * @throws ObjectNotFoundException if there is no converter from the type to text
	 */
	IDirectConvert<?, String> toText(Class<?> fromType) throws ObjectNotFoundException;
}
