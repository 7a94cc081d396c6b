/*
 * Forwards writes, flush and close to the wrapped stream and keeps a running byte total, which is
 * raised only after the inner write returns, so a write that throws is not counted.
 */
package com.e1c.core.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything to the inner stream and counts the bytes written.
 */
public class MeteredStream extends OutputStream {
	protected final OutputStream out;
	protected long writtenBytes = 0;

	public MeteredStream(OutputStream out) {
		this.out = out;
	}

	public long writtenBytes() {
		return writtenBytes;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		writtenBytes++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// This counts len rather than b.length, and OutputStream.write(byte[]) routes here with
		// the full array length.
		writtenBytes += len;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
