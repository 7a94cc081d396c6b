/*
 * Switches each index returned by db.getIndices(null) that has been idle for at least idleTime to
 * read mode, and returns how many it switched in that pass. A shared oldestActivityTime gates the
 * scan: a call returns 0 at once until idleTime has passed since the oldest activity of an index
 * that was left writable. Names of switched indices and the window of switch times (startTime to
 * endTime) build up across calls, guarded by the object's monitor. After a pass that switched
 * something, logStatistics traces small totals. Once ten names or more than thirty minutes have
 * built up, it logs at info and resets the set.
 */
package com.e1c.fts.core;

import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.base.funcs.Act1;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsReadModeToggle;
import com.e1c.meta.Experimental;
import com.e1c.meta.UnixMillis;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

@Experimental("Предположительно, это увеличит производительность поиска, но пока не протестировано (07.07.2021).")
public class FtsReadModeToggle implements IFtsReadModeToggle {

    /**
     * Minimum time since an index's last update before it may be switched, and also the minimum
     * wait before the next full scan.
     */
    protected Duration idleTime;
    /**
     * Index names switched since the last reset; a name is dropped when its index is later seen
     * writable and either recently updated or failing to switch.
     */
    protected final Set<String> toggledToReadMode = new HashSet<>();
    /**
     * Time of the first switch since construction; a reset sets it to endTime.
     */
    @UnixMillis protected long startTime = 0;
    /**
     * Time of the latest switch; it becomes the next gate time when a scan leaves no index
     * writable.
     */
    @UnixMillis protected long endTime = 0;
    /**
     * Gate for the next scan, compared against currentTime and idleTime at the start of each call.
     */
    @UnixMillis protected long oldestActivityTime = 0;
    protected final IFtsDatabase db;

    /**
     * Both arguments must be non-null; requireNonNull throws NullPointerException otherwise.
     */
    public FtsReadModeToggle(IFtsDatabase db, Duration idleTime) {
        this.idleTime = Objects.requireNonNull(idleTime);
        this.db = Objects.requireNonNull(db);
        this.oldestActivityTime = 0; // чтобы проверить все при первом запуске
    }

    /**
     * Each index is visited once. Indices already in read mode are only counted. Writable indices
     * updated less than idleTime ago stay writable. The others get trySetReadMode, and the result
     * is the number of successful switches.
     */
    @Override
    public int tryToggleToReadMode(ICancellationHandle cancel) throws CancellationException {
        var counts = new OneCheckResults();
        counts.currentTime = System.currentTimeMillis();
        counts.wasInReadMode = 0;
        counts.countIndices = 0;
        counts.toggleToReadMode = 0;
        counts.oldestActivityTime = Long.MAX_VALUE;
        // This local shadows the field and holds the idle time in milliseconds for the gate and
        // per-index checks.
        long idleTime =this.idleTime.toMillis(); 
        // выходим, если с самой давней активности еще не прошло idleTime
        synchronized (this) {
            // Example: with idleTime of 300000 ms and oldestActivityTime 180000 ms ago, 180000 <
            // 300000, so no index is scanned.
            if (counts.currentTime - this.oldestActivityTime < idleTime)
                return 0;
        }

        // Counts live in a holder object because a lambda cannot assign captured locals; the
        // earliest lastActivity of any index left writable becomes the candidate gate.
        Act1<IFtsIndex> nextIndex = (index) -> {
            // A cancel throws here, before the update below, so oldestActivityTime keeps its old value.
            ThreadTools.checkCancelRequested(cancel);

            counts.countIndices++;
            long lastActivity = index.getTimings().lastUpdatedTimePoint(); 
            // Example: last update 400000 ms ago against idleTime 300000 ms gives idle 400000,
            // which is not below idleTime, so a switch is attempted.
            long idle = counts.currentTime - lastActivity;
            if (index.isReadMode()) {
                counts.wasInReadMode ++;
            } else {
                if (idle < idleTime) {
                    removeIndex(index.getIndexName());
                    if (counts.oldestActivityTime > lastActivity ) {
                        counts.oldestActivityTime = lastActivity; 
                    }
                } else {
                    if (index.trySetReadMode()) {
                        counts.toggleToReadMode++;
                        addIndex(index.getIndexName(), counts.currentTime);
                    } else {
                        // A failed switch is treated like recent activity, so the gate reopens
                        // idleTime after this index's last update and it is retried then.
                        removeIndex(index.getIndexName());
                        if (counts.oldestActivityTime > lastActivity) {
                            counts.oldestActivityTime = lastActivity; 
                        }
                    }
                }
            }
        };

        // If cancellation throws during this walk, the gate update below is skipped.
        this.db.getIndices(null).forAll(nextIndex);

        synchronized (this) {
            // Long.MAX_VALUE means no index was left writable. The gate then falls back to
            // endTime: with no switch ever made it stays 0 and the next call scans again;
            // otherwise the next scan waits idleTime after the latest switch.
            if (counts.oldestActivityTime != Long.MAX_VALUE) {
                oldestActivityTime = counts.oldestActivityTime; 
            } else {
                oldestActivityTime = this.endTime;
            }
        }

        // Passes that switched nothing produce no log output.
        if (counts.toggleToReadMode > 0)
            logStatistics(counts);
        return counts.toggleToReadMode;
    }
    
    /**
     * The set size and the window length in whole minutes are read together under the lock so they
     * describe the same state.
     */
    protected void logStatistics(OneCheckResults counts) {
        int count = 0; 
        long mins = 0;
        synchronized (this) {
            count = this.toggledToReadMode.size();
            mins = TimeUnit.MILLISECONDS.toMinutes(this.endTime - this.startTime);
        }
        if (count == 0)
            return;
        
        // Example: 3 names over 12 minutes gives trace output only; 10 names, or 31 minutes, gives
        // info output and a reset.
        if (count < 10 && mins <= 30) {
            //not enough for info, trace only
            if (counts.toggleToReadMode > 0) {
                ILightLog log = this.db.getLogger();
                log.trace(()-> " Db: " + this.db.getDbName() + ", indices toggled to read mode: " + counts.toggleToReadMode 
                    + ", was in read mode: " + counts.wasInReadMode 
                    + ", total count: " + counts.countIndices);
            } 
        } else {
            // Resetting before logging restarts the window; the info line reports the total built
            // up since the previous reset, kept in a local for the lambda.
            resetIndices();
            int toggleToReadMode = count;
            ILightLog log = this.db.getLogger();
            log.info(()-> " Db: " + this.db.getDbName() + ", indices toggled to read mode: " + toggleToReadMode 
                + ", was in read mode: " + counts.wasInReadMode 
                + ", total count: " + counts.countIndices);
        }
    }

    protected void removeIndex(String indexName) {
        synchronized (this) {
            this.toggledToReadMode.remove(indexName);
        }
    }

    protected void addIndex(String indexName, long curTime) {
        synchronized (this) {
            this.toggledToReadMode.add(indexName);
            // Zero means no switch since construction, so the first switch opens the window.
            if (this.startTime == 0)
                this.startTime = curTime;
            this.endTime = curTime;
        }
    }

    protected void resetIndices() {
        synchronized (this) {
            this.toggledToReadMode.clear();
            // The next window starts at the latest switch rather than at zero.
            this.startTime = this.endTime;
        }
    }

    /**
     * Per-call tally created inside tryToggleToReadMode, so concurrent calls do not share it.
     */
    protected static class OneCheckResults {
        public long currentTime;
        public int toggleToReadMode;
        public int wasInReadMode;
        public int countIndices;
        /**
         * Starts at Long.MAX_VALUE, the marker for no index left writable.
         */
        @UnixMillis public long oldestActivityTime;
    }
}
