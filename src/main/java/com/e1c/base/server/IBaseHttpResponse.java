package com.e1c.base.server;

import com.e1c.base.net.MimeType;
import com.e1c.meta.ReturnNull;

import java.io.OutputStream;

public interface IBaseHttpResponse {

	/**
	 * The content type must be set first.
	 */
	OutputStream getOutputStream();

	void setContentType(MimeType type);

	void setContentLength(int length);

	/**
	 * Only the first status counts.
	 */
	void setStatus(int status);

	/**
	 * Sets the status that answers ex (200 for null) and keeps ex as the response's exception.
	 */
	void setStatus(Throwable ex);

	@ReturnNull
	Throwable getException();

	/**
	 * Writes text in the response's charset; a status must be set before.
	 */
	void writeText(CharSequence text);

	long writtenBytes();

	/**
	 * Flushes the response; later calls do nothing.
	 */
	void complete();
}
