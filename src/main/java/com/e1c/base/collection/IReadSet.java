package com.e1c.base.collection;

/**
 * A set that is only read through this interface.
 */
public interface IReadSet<T> extends Iterable<T>, IKnownSize {
}
