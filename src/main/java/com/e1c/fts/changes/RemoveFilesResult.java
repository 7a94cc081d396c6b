/*
 * Holds the outcome of removing change-log files for the time range given at construction; the
 * three file lists start empty and are filled by the code doing the removal.
 */
package com.e1c.fts.changes;

import com.e1c.base.collection.ILineList;
import com.e1c.base.time.IDateTime;
import com.e1c.core.collection.LineList;

/** Результат удаления файлов лога изменений между точками. */
public class RemoveFilesResult {
    /**
     * Both bounds may be null, because the constructor does not check them.
     */
    public final IDateTime fromInclusive;
    public final IDateTime toInclusive;
    public final ILineList<String> removedFiles = new LineList<>();
    public final ILineList<String> notFoundFiles = new LineList<>();
    public final ILineList<String> failedToRemoveFiles = new LineList<>();

    public RemoveFilesResult(IDateTime fromInclusive, IDateTime toInclusive) {
        this.fromInclusive = fromInclusive;
        this.toInclusive = toInclusive;
    }
}
