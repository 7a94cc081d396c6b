package com.e1c.base.log;

import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.meta.Threadsafe;

import java.io.Closeable;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Consumer;

/**
 * A log of text records stamped with time points. Each written batch gets a time point later than
 * every point written before, so a reader that has read up to a point can go on from it.
 */
@Threadsafe
public interface ITipLogger extends Closeable {

	boolean hasRecordsSince(IDateTime point);

	long countRecordsSince(IDateTime point);

	/**
	 * Passes the records from fromInclusive up to toExclusive in time order, at most maxCount of
	 * them.
	 */
	void forEach(IDateTime fromInclusive, IDateTime toExclusive, int maxCount, Consumer<Record> action);

	WriteResult writeRecords(Enumeration<String> records);

	/**
	 * Lists the log files holding records of the period from fromInclusive to toInclusive, grouped
	 * by the time point each file starts at.
	 */
	Enumeration<LogFilesAtPoint> listRequiredFiles(IDateTime fromInclusive, IDateTime toInclusive);

	@Override
	void close();

	class Record {
		public final String text;

		public Record(String text) {
			this.text = text;
		}
	}

	class WriteResult {
		public int countRecords;
		/**
		 * The time point given to the written records.
		 */
		public IDateTime startTime;
		public IDateTime endTime;
		/**
		 * How long the writer waited for a time point later than the previous one.
		 */
		public Duration throttleWaitTime;
	}

	class LogFilesAtPoint {
		public final List<String> filePaths;

		public LogFilesAtPoint(List<String> filePaths) {
			this.filePaths = filePaths;
		}
	}
}
