package com.e1c.base.concurrent;

/**
 * Marks an object whose calls are already guarded by a lock, so callers need no lock of their own.
 */
public interface ISynchronized {
}
