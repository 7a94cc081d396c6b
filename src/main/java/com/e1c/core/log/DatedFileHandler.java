/*
 * Records go through publish, which formats them and then asks currentWriter for the file of the
 * present date. currentWriter and closeWriter share the fields writer, currentDate and
 * currentFile, and these are guarded by the handler's lock. removeLogFiles runs apart from
 * writing: it lists and deletes without the lock and takes it only to skip the file in use.
 * Failures go to the handler's ErrorManager through reportError, except deletion errors, which go
 * to onFile.
 */
package com.e1c.core.log;

import com.e1c.base.time.IDateTime;
import com.e1c.meta.Nullable;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes records into one file per date in the log folder, named by the date pattern plus
 * ".log", e.g. "20240501.log" for "yyyyMMdd". The file changes when the current date text does;
 * files are appended to and flushed after each record. The folder is created on the first
 * record. Without a formatter of its own, DefaultFormatter is used.
 */
@Threadsafe
public class DatedFileHandler extends Handler implements IRemoveLogFiles {

	protected static final String fileExt = ".log";

	protected final String logFolder;
	protected final DateTimeFormatter dateFormat;
	/**
	 * The system default zone is fixed at construction, and both file naming and the removal range
	 * use it.
	 */
	protected final ZoneId zone = ZoneId.systemDefault();

	protected String currentDate;
	protected Path currentFile;
	protected Writer writer;
	protected boolean closed = false;

	public DatedFileHandler(DatedFileHandlerConfig cfg) {
		this.logFolder = cfg.logFolder;
		// The zone is required, because formatting an Instant with a pattern that has date fields
		// fails without one.
		this.dateFormat = DateTimeFormatter.ofPattern(cfg.datePattern).withZone(zone);
		setLevel(cfg.level != null ? cfg.level : Level.ALL);
	}

	@Override
	public synchronized void publish(LogRecord record) {
		// After close, records are dropped silently.
		if (closed || !isLoggable(record)) {
			return;
		}
		String text;
		try {
			Formatter f = getFormatter();
			// Formatting is done before the file is touched, so a format failure never opens or
			// switches the file.
			text = (f != null ? f : DefaultFormatter.Instance.get()).format(record);
		} catch (Exception e) {
			reportError(null, e, ErrorManager.FORMAT_FAILURE);
			return;
		}
		try {
			Writer w = currentWriter();
			w.write(text);
			// Each record is flushed so the file holds every published record even if the process
			// stops.
			w.flush();
		} catch (Exception e) {
			reportError(null, e, ErrorManager.WRITE_FAILURE);
		}
	}

	@Override
	public synchronized void flush() {
		if (writer != null) {
			try {
				writer.flush();
			} catch (IOException e) {
				reportError(null, e, ErrorManager.FLUSH_FAILURE);
			}
		}
	}

	@Override
	public synchronized void close() throws SecurityException {
		closed = true;
		closeWriter();
	}

	/**
	 * Removes the files whose date lies in the range; the file being written is kept. Files whose
	 * names do not parse by the date pattern are left alone.
	 */
	@Override
	public void removeLogFiles(IDateTime fromInclusive, IDateTime toInclusive,
			@Nullable BiConsumer<String, Exception> onFile) {
		// Both ends become calendar days in the handler's zone, so the range covers whole days,
		// with both ends included.
		LocalDate from = toDate(fromInclusive);
		LocalDate to = toDate(toInclusive);
		Path dir = Paths.get(logFolder);
		if (!Files.isDirectory(dir)) {
			return;
		}
		List<Path> files = new ArrayList<>();
		// The glob keeps only names ending in .log, so other files in the folder are never parsed.
		try (DirectoryStream<Path> children = Files.newDirectoryStream(dir, "*" + fileExt)) {
			for (Path file : children) {
				LocalDate date = parseDate(file.getFileName().toString());
				if (date != null && !date.isBefore(from) && !date.isAfter(to)) {
					files.add(file);
				}
			}
		} catch (IOException e) {
			reportError("Can not list log folder " + logFolder, e, ErrorManager.GENERIC_FAILURE);
			return;
		}
		for (Path file : files) {
			// The lock is held only for the comparison, so publishing is not blocked while files
			// are deleted.
			synchronized (this) {
				if (file.equals(currentFile)) {
					continue;
				}
			}
			Exception error = null;
			try {
				// With deleteIfExists, a file that is already gone is reported to onFile with a
				// null error.
				Files.deleteIfExists(file);
			} catch (Exception e) {
				error = e;
			}
			if (onFile != null) {
				onFile.accept(file.toString(), error);
			}
		}
	}

	protected Writer currentWriter() throws IOException {
		// The file is chosen by the current clock, not by the record's own time.
		String date = dateFormat.format(Instant.now());
		// When the date text is new, or no writer is open, the old file is closed and the new
		// date's file is opened for appending, with its folders created as needed.
		if (writer == null || !date.equals(currentDate)) {
			closeWriter();
			Path file = Paths.get(logFolder, date + fileExt);
			writer = LogTools.openAppendWriter(file);
			currentDate = date;
			currentFile = file;
		}
		return writer;
	}

	protected void closeWriter() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				reportError(null, e, ErrorManager.CLOSE_FAILURE);
			}
			// These are cleared even when close failed, so the next record opens the file afresh.
			writer = null;
			currentDate = null;
			currentFile = null;
		}
	}

	@ReturnNull
	protected LocalDate parseDate(String fileName) {
		if (!fileName.endsWith(fileExt)) {
			return null;
		}
		String text = fileName.substring(0, fileName.length() - fileExt.length());
		try {
			// LocalDate.from needs a year, month and day, so with a pattern lacking one of them
			// every name gives null and no file is removed.
			return LocalDate.from(dateFormat.parse(text));
		} catch (DateTimeException e) {
			return null;
		}
	}

	protected LocalDate toDate(IDateTime time) {
		return Instant.ofEpochMilli(time.toEpochMilli()).atZone(zone).toLocalDate();
	}
}
