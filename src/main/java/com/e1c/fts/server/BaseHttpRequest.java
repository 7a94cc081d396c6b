/*
 * Wraps a servlet request together with its parsed URI and the owning server for handler dispatch.
 * The URI path is seen as three parts: the base context items taken from the server's base
 * address, a local context whose length grows as handlers are tried, and the items after them,
 * which give the verb. getNextHandler extends the local context one item at a time and asks the
 * server's handler provider for each longer path. Arbitrary per-request data can be attached
 * through the context data field.
 */
package com.e1c.fts.server;

import com.e1c.base.collection.IReadList;
import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.net.IUri;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.HttpHandlerBox;
import com.e1c.base.server.IBaseHttpRequest;
import com.e1c.base.server.IBaseHttpServer;
import com.e1c.core.collection.ReadList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import lombok.val;

public class BaseHttpRequest implements IBaseHttpRequest {

	protected IUri uri;
	protected HttpServletRequest request;
	protected int localContextItemCount = 0;
	protected int baseContextItemCount = 0;
	protected IBaseHttpServer server;
	protected Object contextData;

	public BaseHttpRequest(
		IUri uri,
		HttpServletRequest request,
		IBaseHttpServer server
	) {
		this.uri = Objects.requireNonNull(uri);
		this.request = Objects.requireNonNull(request);
		this.server = Objects.requireNonNull(server);
		// The base context length is fixed from the server's base path at construction, while the
		// local context starts empty.
		baseContextItemCount = server.baseContextPath().knownSize();
		localContextItemCount = 0;
	}

	public int baseContextItemCount() {
		return baseContextItemCount;
	}

	public int getLocalContextItemCount() {
		return localContextItemCount;
	}

	/**
	 * Clamps to the range from 0 to the URI's path item count. For a 3-item path, -2 becomes 0 and
	 * 10 becomes 3.
	 */
	public void setLocalContextItemCount(int n) {
		localContextItemCount = n < 0 ? 0 : Math.min(uri.getPathItems().knownSize(), n);
	}

	@Override
	public HttpHandlerBox getNextHandler() {
		while (true) {
			val lc = getLocalContextItemCount();
			setLocalContextItemCount(lc + 1);
			if (lc == getLocalContextItemCount()) {
				return null;
			}
			val box = getOtherHandler(localContextPath());
			if (box != null) {
				return box;
			}
		}
	}

	public HttpHandlerBox getOtherHandler(IReadList<String> localPath) {
		return getServer().getHandlerProvider().getHandler(localPath);
	}

	public HttpHandlerBox getOtherHandler(String localPath) {
		return getServer().getHandlerProvider().getHandler(localPath);
	}

	/**
	 * Local items start right after the base context, and a negative count gives an empty list.
	 */
	public IReadList<String> localContextPath(int pathItemCount) {
		return getUri().getPathItems().subList(baseContextItemCount,
			baseContextItemCount + Math.max(0, pathItemCount));
	}

	public IReadList<String> localContextPath() {
		return localContextPath(getLocalContextItemCount());
	}

	/**
	 * The index counts from the first item after the base and local contexts. Positions past the
	 * end return an empty string rather than failing.
	 */
	public String afterContextPathItem(int index) {
		val i = baseContextItemCount + localContextItemCount + index;
		val items = getUri().getPathItems();
		if (i >= items.knownSize()) {
			return "";
		}
		return items.get(i);
	}

	@Override
	public String verb() {
		return afterContextPathItem(0).toLowerCase();
	}

	@Override
	public IReadList<String> baseContextPath() {
		if (baseContextItemCount <= 0) {
			return ReadList.empty();
		}
		return uri.getPathItems().subList(0, baseContextItemCount);
	}

	public IReadList<String> totalContextPath() {
		if (baseContextItemCount + localContextItemCount <= 0) {
			return ReadList.empty();
		}
		return uri.getPathItems().subList(0, baseContextItemCount + localContextItemCount);
	}

	public void setContextData(Object data) {
		contextData = data;
	}

	/**
	 * The cast is unchecked, so asking for the wrong type fails only where the result is used.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getContextData() {
		return (T)contextData;
	}

	public boolean hasAppName() {
		return server.hasAppName();
	}

	public String getAppName() {
		return server.getAppName();
	}

	@Override
	public IBaseHttpServer getServer() {
		return server;
	}

	public String getMethod() {
		return request.getMethod();
	}

	@Override
	public String getRemoteAddr() {
		return request.getRemoteAddr();
	}

	@Override
	public IUri getUri() {
		return uri;
	}

	@Override
	public MimeType getMimeType() {
		val mime = ServletTools.getMimeType(request);
		return MimeType.fromName(mime);
	}

	@Override
	public InputStream getInputStream() {
		try {
			return request.getInputStream();
		} catch (IOException e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return getUri().toString();
	}
}
