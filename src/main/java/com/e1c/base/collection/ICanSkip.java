package com.e1c.base.collection;

/**
 * An enumeration that can pass over items without reading them.
 */
public interface ICanSkip {
}
