package com.e1c.base.id;

/**
 * An identifier: equal ids name the same thing, so ids work as map keys (equals and hashCode
 * must agree).
 */
public interface IId {
}
