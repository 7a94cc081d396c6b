package com.e1c.base.log;

import java.util.logging.Logger;

/**
 * A log that writes through a java.util.logging logger.
 */
public interface IWrappedLogger {
	Logger getWrappedLogger();
}
