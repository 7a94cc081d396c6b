/*
 * Keeps one handler for routing; handle passes each request to getHandler, which calls the factory
 * on first use when no handler was given.
 */
package com.e1c.base.server;

import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

import java.util.function.Supplier;

/**
 * Holds one handler, made by the factory on first use unless it is given ready.
 */
@Threadsafe
public class HttpHandlerBox {

	protected final Supplier<? extends IHttpHandler> factory;
	protected volatile IHttpHandler handler;

	public HttpHandlerBox(Supplier<? extends IHttpHandler> factory, @Nullable IHttpHandler handler) {
		this.factory = factory;
		this.handler = handler;
	}

	public IHttpHandler getHandler() {
		IHttpHandler h = handler;
		if (h == null) {
			synchronized (this) {
				// Second read under the lock, so racing threads run the factory only once.
				h = handler;
				if (h == null) {
					h = factory.get();
					handler = h;
				}
			}
		}
		return h;
	}

	public void handle(IBaseHttpRequest request, IBaseHttpResponse response) throws Exception {
		getHandler().handle(request, response);
	}
}
