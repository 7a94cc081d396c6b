package com.e1c.base;

/**
 * A range between two bounds.
 */
public interface IRange<T> {

	T start();

	T end();
}
