/*
 * Tally of one docset indexation: start creates it with the docset id and start time, the counters
 * are raised during the run, and finish stamps the end time. toString turns it into the text used
 * in error messages.
 */
package com.e1c.fts.api.model;

import com.e1c.base.Maybe;
import com.e1c.core.time.DateTime;
import com.e1c.meta.Dto;

/**
 * Counts of one docset indexation, filled while it runs.
 */
@Dto
public class FtsIndexationReport {
	public String docsetId;
	public DateTime startTime;
	public DateTime finishTime;
	/**
	 * Lucene documents written; a long document is written as several.
	 */
	public int indexedCount;
	public int newCount;
	public int updatedCount;
	public int deletedCount;
	public int skippedCount;
	public int failedCount;
	public int badCount;
	/**
	 * Key of the first document of the batch that failed.
	 */
	public Maybe<?> firstDocument;

	/**
	 * All counters start at 0 and finishTime stays null until finish is called, which toString
	 * relies on to leave out the finished part.
	 */
	public static FtsIndexationReport start(String docsetId, DateTime startTime) {
		FtsIndexationReport report = new FtsIndexationReport();
		report.docsetId = docsetId;
		report.startTime = startTime;
		return report;
	}

	public void finish() {
		// Takes the current time, so call it once when the run ends; a second call moves the end
		// time later.
		finishTime = DateTime.now();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("docset id: ").append(docsetId)
				.append(", indexed: ").append(indexedCount)
				.append(", new: ").append(newCount)
				.append(", updated: ").append(updatedCount)
				.append(", deleted: ").append(deletedCount)
				.append(", skipped: ").append(skippedCount)
				.append(", failed: ").append(failedCount)
				.append(", bad: ").append(badCount);
		// Optional parts: a fresh report for docset d1 prints "docset id: d1, indexed: 0, new: 0,
		// ..., bad: 0, started: " and the start time, with neither the failed batch nor the
		// finished part.
		if (firstDocument != null) {
			sb.append(", first document of failed batch: ").append(firstDocument);
		}
		sb.append(", started: ").append(startTime);
		if (finishTime != null) {
			sb.append(", finished: ").append(finishTime);
		}
		return sb.toString();
	}
}
