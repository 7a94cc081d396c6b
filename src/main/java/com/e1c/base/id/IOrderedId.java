package com.e1c.base.id;

/**
 * An identifier that can be sorted.
 */
public interface IOrderedId extends IId, Comparable<IOrderedId> {
}
