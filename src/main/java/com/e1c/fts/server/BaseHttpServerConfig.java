/*
 * Default settings for an HTTP server: base address (host, port, path), app-name switch, thread
 * pool size, request and header buffer sizes, and logging.
 */
package com.e1c.fts.server;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.net.IUri;
import com.e1c.core.net.UriBuilder;
import com.e1c.meta.Dto;

@Dto
public class BaseHttpServerConfig extends SimpleConfig<BaseHttpServerConfig> {

	public IUri baseAddress = new UriBuilder()
			.setPort(1978)
			.setHost("127.0.0.1")
			.setPath("sm-searcher");
	public boolean hasAppName = true;
	public int maxPoolThreads = 300;
	public int requestBufferSize = 16 * 1024;
	public int headerBufferSize = 8 * 1024;
	public boolean logging = true;
	
}
