package com.e1c.base.io;

/**
 * How a shared resource is opened: Read may be shared with other readers, Read_Write is exclusive.
 */
public enum AccessMode {
	Read,
	Read_Write
}
