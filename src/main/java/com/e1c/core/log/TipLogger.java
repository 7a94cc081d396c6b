/*
 * Writers go through writeRecords, which holds the lock while it picks a time point, gets the
 * hour's file from writerFor and appends one line per record. The shared fields writer,
 * writerPoint, lastPoint and closed change only under that lock. Readers go through read, which
 * flushes and lists files under the lock and then parses the files without it. lastPoint is loaded
 * from the newest file on the first write, so a new instance over the same folder still places its
 * batches after the stored points. listRequiredFiles releases the open file, and the next write
 * reopens it.
 */
package com.e1c.core.log;

import com.e1c.base.exception.IoException;
import com.e1c.base.io.IAsyncFlusher;
import com.e1c.base.log.ITipLogger;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.concurrent.ThreadSleep;
import com.e1c.core.time.DateTime;
import com.e1c.meta.Nullable;
import com.e1c.meta.Threadsafe;

import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

/**
 * ITipLogger over text files in one folder, one file per hour (UTC) named like
 * "20240501-13.tip". Each line is a record: the time point in epoch milliseconds, a tab and the
 * text, where '\' and line breaks are escaped as "\\", "\n" and "\r".
 * <p>
 * A batch waits for the clock to pass the previous time point (the throttle wait), unless the
 * clock went back too far: then the batch gets the previous point plus one millisecond. Written
 * data are flushed by the async flusher when one is given, otherwise at once; reads flush first.
 * Only whole lines are read, so a line being written is not seen half done.
 */
@Threadsafe
public class TipLogger implements ITipLogger, Flushable {

	protected static final String fileExt = ".tip";
	/**
	 * One hour in milliseconds; each file covers the span from point up to, but not including,
	 * point + periodMillis.
	 */
	protected static final long periodMillis = 3600_000L;
	/**
	 * The pattern has no zone: filePath formats a UTC OffsetDateTime, and listFilePoints parses
	 * into a LocalDateTime that it reads as UTC.
	 */
	protected static final DateTimeFormatter fileNameFormat = DateTimeFormatter.ofPattern("yyyyMMdd-HH");
	/**
	 * The longest throttle wait; a clock that went back further is not waited for.
	 */
	protected static final long maxThrottleMillis = 50;

	protected final String folder;
	@Nullable
	protected final IAsyncFlusher asyncFlusher;

	// guarded by this
	protected Writer writer;
	/**
	 * The start of the hour of the open file, or Long.MIN_VALUE when none is open.
	 */
	protected long writerPoint = Long.MIN_VALUE;
	/**
	 * The point of the last batch that wrote at least one record. Long.MIN_VALUE lets any clock
	 * value pass.
	 */
	protected long lastPoint = Long.MIN_VALUE;
	/**
	 * Stays false until the first write loads lastPoint from the newest file.
	 */
	protected boolean lastPointKnown = false;
	protected boolean closed = false;

	public TipLogger(String folder, @Nullable IAsyncFlusher asyncFlusher) {
		this.folder = folder;
		this.asyncFlusher = asyncFlusher;
	}

	@Override
	public boolean hasRecordsSince(IDateTime point) {
		long[] count = { 0 };
		// A maxCount of 1 makes read stop at the first match.
		read(point.toEpochMilli(), Long.MAX_VALUE, 1, (t, text) -> count[0]++);
		return count[0] > 0;
	}

	@Override
	public long countRecordsSince(IDateTime point) {
		long[] count = { 0 };
		read(point.toEpochMilli(), Long.MAX_VALUE, Long.MAX_VALUE, (t, text) -> count[0]++);
		return count[0];
	}

	@Override
	public void forEach(IDateTime fromInclusive, IDateTime toExclusive, int maxCount, Consumer<Record> action) {
		// Record gets only the text; the time point is dropped.
		read(fromInclusive.toEpochMilli(), toExclusive.toEpochMilli(), maxCount,
				(t, text) -> action.accept(new Record(text)));
	}

	@Override
	public synchronized WriteResult writeRecords(Enumeration<String> records) {
		checkClosed();
		// This runs once per instance, under the lock, so later batches compare with the in-memory
		// value.
		if (!lastPointKnown) {
			lastPoint = readLastPoint();
			lastPointKnown = true;
		}
		long waitStart = System.currentTimeMillis();
		long point = waitStart;
		// Example with lastPoint 1000: a clock of 990 is 10 behind, under 50, so the loop sleeps
		// in 1 ms steps until the clock reads 1001 or more. A clock of 900 is 100 behind, so the
		// batch takes 1001 at once, with no wait.
		if (point <= lastPoint) {
			if (lastPoint - point < maxThrottleMillis) {
				while (point <= lastPoint) {
					ThreadSleep.silent(1);
					point = System.currentTimeMillis();
				}
			} else {
				point = lastPoint + 1;
			}
		}
		// The wait is clamped at zero in case the clock moved back during it.
		long waited = Math.max(0, System.currentTimeMillis() - waitStart);

		int count = 0;
		try {
			// Every record of the batch gets the same point and goes to the single file of that
			// point's hour.
			Writer w = writerFor(point);
			String prefix = Long.toString(point) + '\t';
			while (records.hasMoreElements()) {
				String text = records.nextElement();
				w.write(prefix);
				w.write(escape(text));
				w.write('\n');
				count++;
			}
			if (count > 0) {
				// Only a batch that wrote something moves lastPoint, so an empty batch leaves the
				// next throttle check unchanged.
				lastPoint = point;
				if (asyncFlusher != null) {
					asyncFlusher.flushLater(this);
				} else {
					w.flush();
				}
			}
		} catch (IOException e) {
			// Records written before the failure stay buffered, and the caller gets no count for
			// them.
			throw new IoException("Can not write to the log folder: " + folder, e);
		}

		WriteResult result = new WriteResult();
		result.countRecords = count;
		result.startTime = DateTime.of(point);
		result.endTime = DateTime.now();
		result.throttleWaitTime = Duration.ofMillis(waited);
		return result;
	}

	/**
	 * The file being written is closed when it is listed, so it can be removed; the next write
	 * opens it again.
	 */
	@Override
	public synchronized Enumeration<LogFilesAtPoint> listRequiredFiles(IDateTime fromInclusive, IDateTime toInclusive) {
		long from = fromInclusive.toEpochMilli();
		long to = toInclusive.toEpochMilli();
		List<LogFilesAtPoint> result = new ArrayList<>();
		for (long point : listFilePoints()) {
			// A file is listed when its hour meets the inclusive range. Example with from = to =
			// 3_600_000: the file at 3_600_000 is listed, but the file at 0 is not, since 0 +
			// 3_600_000 is not above from.
			if (point <= to && point + periodMillis > from) {
				// Closing here frees the file for the caller; writerFor later reopens it in append
				// mode.
				if (point == writerPoint) {
					closeWriter();
				}
				result.add(new LogFilesAtPoint(List.of(filePath(point).toString())));
			}
		}
		return Collections.enumeration(result);
	}

	@Override
	public synchronized void flush() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				throw new IoException("Can not flush the log in folder: " + folder, e);
			}
		}
	}

	@Override
	public synchronized void close() {
		// Repeat calls do nothing. After close, writeRecords throws, while reads still work
		// because read does not check closed.
		if (closed) {
			return;
		}
		closed = true;
		closeWriter();
	}

	@FunctionalInterface
	protected interface RecordVisitor {
		void visit(long time, String text);
	}

	/**
	 * Passes the records with from <= time < to in file order, at most maxCount.
	 */
	protected void read(long from, long to, long maxCount, RecordVisitor visitor) {
		// An empty or reversed range, or a non-positive count, passes nothing.
		if (maxCount <= 0 || from >= to) {
			return;
		}
		List<Long> points;
		// Flushing under the lock puts buffered lines on disk before they are read. The files are
		// then read without the lock, so writers are not held up.
		synchronized (this) {
			flush();
			points = listFilePoints();
		}
		long count = 0;
		for (long point : points) {
			if (point + periodMillis <= from || point >= to) {
				continue;
			}
			String content;
			try {
				content = new String(Files.readAllBytes(filePath(point)), StandardCharsets.UTF_8);
			} catch (NoSuchFileException e) {
				// A file removed after the listing is skipped.
				continue;
			} catch (IOException e) {
				throw new IoException("Can not read the log file: " + filePath(point), e);
			}
			int start = 0;
			// Only text up to each '\n' is taken, so a last line without one, which is still being
			// written, is left out.
			for (int end = content.indexOf('\n'); end >= 0; start = end + 1, end = content.indexOf('\n', start)) {
				int tab = content.indexOf('\t', start);
				// A tab found after the line end belongs to a later line, so this line has no
				// separator and is skipped.
				if (tab < 0 || tab > end) {
					continue;
				}
				long time;
				try {
					time = Long.parseLong(content.substring(start, tab));
				} catch (NumberFormatException e) {
					continue;
				}
				if (time >= from && time < to) {
					visitor.visit(time, unescape(content.substring(tab + 1, end)));
					// maxCount counts the records passed to the visitor, not the lines read.
					if (++count >= maxCount) {
						return;
					}
				}
			}
		}
	}

	/**
	 * Reads only the newest file and takes the largest time in it; with no files or no lines, the
	 * result stays Long.MIN_VALUE. It is called under the lock from writeRecords, and read's own
	 * synchronized block re-enters that lock.
	 */
	protected long readLastPoint() {
		long[] last = { Long.MIN_VALUE };
		List<Long> points = listFilePoints();
		if (!points.isEmpty()) {
			long point = points.get(points.size() - 1);
			read(point, Long.MAX_VALUE, Long.MAX_VALUE, (t, text) -> last[0] = Math.max(last[0], t));
		}
		return last[0];
	}

	/**
	 * The start points of the existing files, ascending.
	 */
	protected List<Long> listFilePoints() {
		List<Long> points = new ArrayList<>();
		Path dir = Paths.get(folder);
		if (!Files.isDirectory(dir)) {
			return points;
		}
		// The glob guarantees the suffix that substring cuts off. Names that do not parse,
		// including a bare ".tip", are skipped.
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*" + fileExt)) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				try {
					LocalDateTime time = LocalDateTime.parse(name.substring(0, name.length() - fileExt.length()),
							fileNameFormat);
					points.add(time.toInstant(ZoneOffset.UTC).toEpochMilli());
				} catch (DateTimeException e) {
					// not a file of this log
				}
			}
		} catch (IOException e) {
			throw new IoException("Can not list the log folder: " + folder, e);
		}
		// The directory stream has no set order, so sorting lets readLastPoint take the last entry
		// as the newest and lets read go through the hours in order.
		Collections.sort(points);
		return points;
	}

	protected Path filePath(long point) {
		String name = fileNameFormat.format(Instant.ofEpochMilli(point).atOffset(ZoneOffset.UTC)) + fileExt;
		return Paths.get(folder, name);
	}

	protected Writer writerFor(long time) throws IOException {
		// floorDiv rounds down for negative times too; for example, 7_200_500 gives 7_200_000.
		long point = Math.floorDiv(time, periodMillis) * periodMillis;
		if (writer == null || point != writerPoint) {
			closeWriter();
			writer = LogTools.openAppendWriter(filePath(point));
			writerPoint = point;
		}
		return writer;
	}

	protected void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new IoException("Can not close the log file in folder: " + folder, e);
			} finally {
				// These are reset in finally, so a failed close still leaves no writer and the
				// next write opens the file anew.
				writer = null;
				writerPoint = Long.MIN_VALUE;
			}
		}
	}

	protected final void checkClosed() {
		if (closed) {
			throw new IllegalStateException("The log is closed: " + folder);
		}
	}

	protected static String escape(String text) {
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Tabs need no escape, since read splits each line at the first tab after the number.
			String esc = c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : null;
			if (esc != null) {
				// The builder is made at the first escaped char and starts with the text before
				// it. Text with nothing to escape comes back as the same String.
				if (sb == null) {
					sb = new StringBuilder(text.length() + 16).append(text, 0, i);
				}
				sb.append(esc);
			} else if (sb != null) {
				sb.append(c);
			}
		}
		return sb == null ? text : sb.toString();
	}

	protected static String unescape(String text) {
		if (text.indexOf('\\') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A backslash takes the next char: n and r give line breaks and any other char gives
			// itself, so a doubled backslash becomes one. A lone backslash at the end is kept as
			// is.
			if (c == '\\' && i + 1 < text.length()) {
				char next = text.charAt(++i);
				sb.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
