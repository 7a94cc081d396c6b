/*
 * Wraps a servlet response with rules on call order: the status and content type can each be set
 * only once, and content can be written only after both are fixed. The output stream is metered so
 * the byte count written can be reported. An exception passed to setStatus is both mapped to an
 * HTTP code and kept for later retrieval.
 */
package com.e1c.fts.server;

import com.e1c.base.exception.ErrorWrap;
import com.e1c.base.net.MimeType;
import com.e1c.base.server.IBaseHttpResponse;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.Io;
import com.e1c.core.io.MeteredStream;
import com.e1c.core.net.HttpTools;
import com.e1c.core.text.Str;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lombok.val;

public class BaseHttpResponse implements IBaseHttpResponse {
	protected HttpServletResponse response;
	protected MeteredStream out;
	protected Throwable ex;
	protected boolean completed = false;
	protected MimeType type = null;
	protected Charset charset = null;
	protected Charset defaultCharset = StandardCharsets.UTF_8;
	/**
	 * Stays null until the first setStatus call and acts as a set-once latch.
	 */
	protected Integer status = null;

	public BaseHttpResponse(HttpServletResponse response) {
		this.response = response;
		try {
			out = new MeteredStream(response.getOutputStream());
		} catch (IOException e) {
			throw ErrorTools.smartWrap(e);
		}
		ex = null;
	}

	/**
	 * The content type must be set first, otherwise this throws IllegalStateException.
	 */
	@Override
	public OutputStream getOutputStream() {
		if (type == null) {
			throw new IllegalStateException("You must call setContentType(...) before write content.");
		}
		return out;
	}

	public void addCookie(String name, String value) {
		response.addCookie(new Cookie(name, Str.nullToEmpty(value)));
	}

	/**
	 * The content type defaults to text/plain, but the status must already be set. The text is
	 * encoded with the chosen charset, or UTF-8 when none was given.
	 */
	@Override
	public void writeText(CharSequence text) {
		if (type == null) {
			setContentType(MimeType.Text_Plain);
		}
		if (status == null) {
			throw new IllegalStateException("You must call setStatus(status) before write any content.");
		}
		val os = getOutputStream();
		Io.writeAllText(os, charset != null ? charset : defaultCharset, text);
	}

	public Integer getStatus() {
		return status;
	}
	
	/**
	 * Only the first status sticks, and later calls are silently ignored.
	 */
	@Override
	public void setStatus(int status) {
		if (this.status == null) {
			this.status = status;
			response.setStatus(status);
		}
	}

	@Override
	public void setStatus(Throwable ex) {
		if (status != null) {
			return;
		}
		this.ex = ex;
		if (ex == null) {
			setStatus(HttpServletResponse.SC_OK);
			return;
		}
		if (ex instanceof SecurityException) {
			setStatus(HttpServletResponse.SC_FORBIDDEN);
		} else if (ex instanceof UnsupportedOperationException) {
			setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
		} else {
			setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	@Override
	public void complete() {
		if (completed) {
			return;
		}
		completed = true;
		try {
			response.flushBuffer();
		} catch (Exception e) {
			throw ErrorWrap.toRuntimeException(e);
		}
	}

	@Override
	public long writtenBytes() {
		if (out == null) {
			return 0;
		}
		return out.writtenBytes();
	}

	@Override
	public Throwable getException() {
		return ex;
	}

	@Override
	public void setContentType(MimeType type) {
		setContentType(type, defaultCharset);
	}

	/**
	 * Setting the same type again is a no-op, but a different type after one is set throws. The
	 * character encoding is set separately only for text/ types with a non-null charset.
	 */
	public void setContentType(MimeType type, Charset charset) {
		if (this.type == type) {
			return;
		}
		if (this.type != null) {
			throw new IllegalStateException("You can not replace 'Content-Type'.");
		}
		this.type = type;
		this.charset = charset;
		response.setContentType(HttpTools.toContentType(type, charset));
		if (charset != null && this.type.toString().startsWith("text/")) {
			response.setCharacterEncoding(charset.name());
		}
	}

	@Override
	public void setContentLength(int len) {
		response.setContentLength(len);
	}
}
