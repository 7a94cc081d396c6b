/*
 * Warms indices while the database is idle: tryWarmUp returns 0 unless cfg.idleTime has passed
 * since the previous run and, when timings exist, since the last query. It then visits every index
 * and warms those not updated for at least idleTime by cfg.warmUpPercent. Afterwards it stores the
 * end time and logs a summary only for runs that took a second or more and warmed something.
 * Cancellation is checked before each index.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedInt;
import com.e1c.base.concurrent.ICancellationHandle;
import com.e1c.base.funcs.Act1;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.Duration;
import com.e1c.core.concurrent.ThreadTools;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseTimings;
import com.e1c.fts.api.core.IFtsDbWarmUp;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.meta.UnixMillis;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public class FtsDbWarmUp implements IFtsDbWarmUp {

    protected final IFtsDatabase db;
    protected final FtsIndexWarmUpConfig cfg;
    @UnixMillis
    protected long lastWarmUpTime = 0;

    public FtsDbWarmUp(IFtsDatabase db, FtsIndexWarmUpConfig cfg) {
        this.db = Objects.requireNonNull(db);
        this.cfg = Objects.requireNonNull(cfg);
    }

    @Override
    public int tryWarmUp(ICancellationHandle cancel) throws CancellationException {
        final long idleTime = this.cfg.idleTime.toMillis();
        long startTime = System.currentTimeMillis();
        // слишком часто выполняться не позволяем
        if(startTime - this.lastWarmUpTime() < idleTime) {
            return 0;
        }
        final BoxedInt countWarmed = BoxedInt.of(0);
        final BoxedInt totalCount = BoxedInt.of(0);
        IFtsDatabaseTimings timings = this.db.getService(IFtsDatabaseTimings.class);
        if(timings != null) {
            // во время активной работы с базой прогрев не запускаем
            long idle = startTime - timings.lastQueryTimePoint();
            if(idle < idleTime) {
                return 0;
            }
        }
        Act1<IFtsIndex> nextIndex = (index) -> {
            // A cancellation exits forAll before lastWarmUpTime is updated, so the next call may
            // start again at once.
            ThreadTools.checkCancelRequested(cancel);
            totalCount.value += 1;
            long lastActivity = index.getTimings().lastUpdatedTimePoint();
            long idle = startTime - lastActivity;
            // The same idleTime threshold also decides whether each index has been quiet long
            // enough.
            if(idle >= idleTime) {
                if(index.tryWarmUp(this.cfg.warmUpPercent)) {
                    countWarmed.value += 1;
                }
            }
        };
        this.db.getIndices(null).forAll(nextIndex);
        long endTime = System.currentTimeMillis();
        // The end time is stored, so the next gap counts from completion rather than from the
        // start.
        this.lastWarmUpTime(endTime);
        long duration = endTime - startTime;
        // Runs shorter than one second return without logging.
        if(duration < 1000L) {
            return countWarmed.value;
        }
        if(countWarmed.value != 0) {
            ILightLog log = this.db.getLogger();
            log.info(() -> "Database warmed."
                    + " Db: " + this.db.getDbName()
                    + ", time: " + Duration.ofMillis(duration)
                    + ", total indices: " + totalCount.value
                    + ", warmed indices: " + countWarmed.value
                    + ", warm percent: " + this.cfg.warmUpPercent);
        }
        return countWarmed.value;
    }

    protected long lastWarmUpTime() {
        synchronized (this) {
            return this.lastWarmUpTime;
        }
    }

    protected void lastWarmUpTime(@UnixMillis long newTime) {
        synchronized (this) {
            this.lastWarmUpTime = newTime;
        }
    }
}
