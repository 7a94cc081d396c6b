package com.e1c.base.server;

/**
 * Lifecycle state of a service such as an HTTP server.
 */
public enum ServiceState {
	Starting,
	Started,
	Stopping,
	Stopped,
	Failed
}
