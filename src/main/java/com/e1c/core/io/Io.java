package com.e1c.core.io;

import com.e1c.base.exception.IoException;
import com.e1c.meta.Stateless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream tools. Failures are thrown as the unchecked IoException; the streams are not closed.
 */
@Stateless
public final class Io {

	private Io() {
	}

	/**
	 * Copies the rest of the input into the output and returns the number of bytes copied.
	 */
	public static long copyStream(InputStream in, OutputStream out) {
		try {
			return in.transferTo(out);
		} catch (IOException e) {
			throw new IoException(e);
		}
	}

	public static void writeAllText(OutputStream out, Charset charset, CharSequence text) {
		try {
			out.write(text.toString().getBytes(charset));
		} catch (IOException e) {
			throw new IoException(e);
		}
	}
}
