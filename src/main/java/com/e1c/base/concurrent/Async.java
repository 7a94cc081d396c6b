package com.e1c.base.concurrent;

/**
 * Off runs an operation to its end in the calling thread, On lets it go on in the background.
 */
public enum Async {
	Off,
	On
}
