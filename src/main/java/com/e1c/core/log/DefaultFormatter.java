package com.e1c.core.log;

import com.e1c.core.Lazy;
import com.e1c.meta.Threadsafe;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: local time, level, thread id and message, then the stack trace of the
 * error if there is one. For example "2024-05-01 12:00:00.123 INFO [15] Index removed".
 */
@Threadsafe
public class DefaultFormatter extends Formatter {

	public static final Lazy<DefaultFormatter> Instance = Lazy.of(DefaultFormatter::new);

	protected static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
			.withZone(ZoneId.systemDefault());

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(128);
		sb.append(timeFormat.format(Instant.ofEpochMilli(record.getMillis())));
		sb.append(' ').append(record.getLevel().getName());
		sb.append(" [").append(record.getLongThreadID()).append("] ");
		sb.append(formatMessage(record));
		sb.append(System.lineSeparator());
		Throwable ex = record.getThrown();
		if (ex != null) {
			StringWriter sw = new StringWriter();
			try (PrintWriter pw = new PrintWriter(sw)) {
				ex.printStackTrace(pw);
			}
			sb.append(sw);
		}
		return sb.toString();
	}
}
