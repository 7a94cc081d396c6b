/*
 * Schedules and runs background force-merges of full-text indices. forceMerge checks
 * isTimeToStartMerge, which requires enough idle time since the last finished task and, for
 * requests that are not explicit, the current hour inside the preferred window. forceMergeInternal
 * then sets the shared forceMergeRunning flag under sync and submits one ForceMergeTask to the
 * executor. The task merges each named index in turn and collects segment counts and durations
 * into MergeResultsInfo. Its finally block hands the results to onMergeCompleted, which clears the
 * flag, stores the task times and logs the outcome. Explicit requests also feed
 * ExplicitMergeCounter, which can move the start of the preferred window.
 */
package com.e1c.fts.core;

import com.e1c.base.BoxedValue;
import com.e1c.base.Explicit;
import com.e1c.base.collection.ILineList;
import com.e1c.base.collection.IReadList;
import com.e1c.base.concurrent.ITaskExecutor;
import com.e1c.base.log.ILightLog;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.CallableTask;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.time.DateTime;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDatabaseTimings;
import com.e1c.fts.api.core.IFtsDbMergeManager;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexMerger;
import com.e1c.fts.api.core.IFtsIndexSegmentsInfo;
import com.e1c.fts.api.core.IFtsIndexTimings;
import com.e1c.fts.api.exception.FtsIndexNotFoundException;
import com.e1c.meta.Async;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.UnixMillis;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class FtsDbMergeManager implements IFtsDbMergeManager {

    /**
     * Background job over a fixed list of index names; it returns true whatever happens and
     * reports its outcome only through onMergeCompleted.
     */
    protected class ForceMergeTask extends CallableTask<Boolean> {

        protected IReadList<String> indexNames;

        public ForceMergeTask(IReadList<String> indexNames) {
            super("Force merge some indices");
            this.indexNames = indexNames;
        }

        @Override
        public Boolean task() throws InterruptedException {
            this.progress.set(0);
            MergeResultsInfo results = new MergeResultsInfo();
            results.jobStartTime = getCurrentTimeMillis();
            try {
                // Each processed index advances progress by an equal share: 4 names give a step of
                // 25, and Math.max keeps a zero size from dividing by zero (the step becomes 100).
                float progressStep = 100f / Math.max(1, this.indexNames.knownSize());
                // Boxed because the lambda below cannot reassign a captured local.
                BoxedValue<Float> progressBox = BoxedValue.of(0f);
                // If nothing was written since the previous task started, the whole job is
                // cancelled before any index is touched.
                if(dbIsNotChanged()) {
                    throw new DbIsNotChangedException();
                }
                this.indexNames.forAll((name) -> {
                    // Checked before each index; the CancellationException subclass leaves forAll
                    // and lands in the catch below, so the remaining names are skipped.
                    if(!isForceMergeRunning()) {
                        throw new ManualCancellingException();
                    }
                    // The database is fetched again for each index; a null from the supplier
                    // cancels the rest of the job.
                    IFtsDatabase db = FtsDbMergeManager.this.databaseSupplier.get();
                    if(db == null) {
                        throw new DbClosingException();
                    }
                    IFtsIndex index = null;
                    try {
                        index = db.getExistingIndex(name);
                    } catch (FtsIndexNotFoundException e) {
                        // An index missing by the time its turn comes is skipped without a result
                        // entry.
                        return;
                    }
                    IFtsIndexMerger indexMerger = getAllowedIndexMerger(index);
                    // Null means merging is unsupported or blocked by reindex mode; the index is
                    // skipped and gets no progress step.
                    if(indexMerger == null) {
                        return;
                    }
                    long startTime = getCurrentTimeMillis();
                    // Indices without IFtsIndexSegmentsInfo report 0 both before and after.
                    int nSegBefore = getSegmentCount(index);
                    indexMerger.forceMerge();
                    int nSegAfter = getSegmentCount(index);
                    long endTime = getCurrentTimeMillis();
                    results.numSegmentsBefore += nSegBefore;
                    results.numSegmentsAfter += nSegAfter;
                    final OneIndexMergedInfo info = new OneIndexMergedInfo();
                    info.indexName = name;
                    info.numSegmentsBefore = nSegBefore;
                    info.numSegmentsAfter = nSegAfter;
                    info.duration = Duration.ofMillis(endTime - startTime);
                    results.indices.add(info);
                    onIndexMaybeMerged(index, info);
                    // The index is asked to return to read mode only after its merge and logging.
                    index.trySetReadMode();
                    // The float sum can drift past 100, so the value is capped; with 3 names the
                    // steps are 33.33 each and the sum truncates to 99 or 100.
                    progressBox.value = progressBox.value + progressStep;
                    this.progress.set(Math.min(100, progressBox.value.intValue()));
                });
            } catch (Exception ex) {
                // Any failure, cancellation included, zeroes the segment totals, though per-index
                // entries already added stay in results.indices.
                results.exception = ex;
                results.numSegmentsBefore = 0;
                results.numSegmentsAfter = 0;
            } finally {
                // Runs on every exit path, so the running flag is cleared through onMergeCompleted
                // even when the loop throws.
                this.progress.set(100);
                results.jobEndTime = getCurrentTimeMillis();
                onMergeCompleted(results);
            }
            return true;
        }

        protected int getSegmentCount(IFtsIndex index) {
            if(index instanceof IFtsIndexSegmentsInfo) {
                return ((IFtsIndexSegmentsInfo) index).getSegmentCount();
            }
            return 0;
        }
    }

    /**
     * Рассчитывает рекомендуемый час для начала merge по истории явных запусков.
     */
    protected class ExplicitMergeCounter {

        /**
         * Час, в который происходят явные запуски.
         * Значение от 0 и до 23, либо -1, если запусков еще не было.
         */
        protected int explicitMergeHour = -1;
        /**
         * Количество явных запусков подряд в один и тот же час соседних суток.
         */
        protected int explicitMergeCount = 0;
        /**
         * Время последнего явного запуска в миллисекундах с 1970 года.
         */
        @UnixMillis
        protected long lastStart = 0;

        /**
         * Counts consecutive explicit starts at the same clock hour on neighbouring days; gaps of
         * 23 or 24 whole hours both qualify. Example: 02:10 then 02:40 the next day gives toHours
         * 24 and count 2; 02:10 two days later gives 48 and resets count to 1.
         */
        protected void nextExplicitMerge(@UnixMillis long time) {
            int hour = getHour(time);
            // The hour is computed outside the lock because getHour reads no counter state.
            synchronized (this) {
                if(this.explicitMergeHour == hour) {
                    if(this.lastStart == 0L) {
                        this.explicitMergeCount++;
                    } else {
                        long hours = TimeUnit.MILLISECONDS.toHours(time - this.lastStart);
                        if(hours == 23L || hours == 24L) {
                            this.explicitMergeCount++;
                        } else {
                            // запуск не в соседние сутки, поэтому считаем совпадения заново
                            this.explicitMergeHour = hour;
                            this.explicitMergeCount = 1;
                        }
                    }
                } else {
                    // не совпал час, поэтому считаем сколько будет совпадений заново
                    this.explicitMergeHour = hour;
                    this.explicitMergeCount = 1;
                }
                // Updated on every call, so each gap is measured from the immediately preceding
                // explicit start.
                this.lastStart = time;
            }
        }

        /**
         * Если счетчик накопил достаточное количество запусков, то возвращаем
         * номер часа запуска.
         * @return Час предпочтительного запуска. (0 .. 23)
         *          Если значение = -1, то данных недостаточно.
         */
        protected int preferredStartHour() {
            synchronized (this) {
                // Three matching starts in a row are needed before the hour is reported.
                if(this.explicitMergeCount < 3) {
                    return -1;
                }
                return this.explicitMergeHour;
            }
        }
    }

    /**
     * Queried on each use; a null result means no database and ends the current operation quietly.
     */
    protected Supplier<IFtsDatabase> databaseSupplier;
    protected Supplier<ITaskExecutor> taskExecutor;
    /**
     * Guarded by sync; set when a task is submitted and cleared only in onMergeCompleted, so
     * forceMergeInternal never submits a second task while one is pending.
     */
    protected boolean forceMergeRunning = false;
    @UnixMillis
    protected long lastTaskStartTime;
    @UnixMillis
    protected long lastTaskEndTime;
    protected final Object sync = new Object();
    protected final FtsDbMergeManagerConfig cfg;
    /**
     * Starts from the config value and may be replaced by setNextExplicitMergeHour; read and
     * written under sync.
     */
    protected DayHours preferredMergeHours;
    final protected ExplicitMergeCounter explicitMergeCounter;

    public FtsDbMergeManager(FtsDbMergeManagerConfig cfg,
            Supplier<IFtsDatabase> dbSupplier,
            Supplier<ITaskExecutor> taskExecutor) {
        this.cfg = cfg.clone();
        this.databaseSupplier = Objects.requireNonNull(dbSupplier);
        this.taskExecutor = Objects.requireNonNull(taskExecutor);
        this.preferredMergeHours = this.cfg.preferredMergeHours;
        this.explicitMergeCounter = new ExplicitMergeCounter();
    }

    @Async
    @Override
    public boolean forceMerge(Explicit explicit) {
        // Checking first avoids listing indices for a request that will be refused.
        final long now = getCurrentTimeMillis();
        if(!this.isTimeToStartMerge(now, explicit)) {
            return false;
        }
        IFtsDatabase db = this.databaseSupplier.get();
        if(db == null) {
            return false;
        }
        IReadList<String> indexNames = db.getIndexNames();
        return forceMergeInternal(now, explicit, indexNames);
    }

    @Async
    @Override
    public boolean forceMerge(Explicit explicit, IReadList<String> indexNames) {
        // No pre-check here; forceMergeInternal still applies the timing rules.
        final long now = getCurrentTimeMillis();
        return forceMergeInternal(now, explicit, indexNames);
    }

    @Async
    protected boolean forceMergeInternal(@UnixMillis long now, Explicit explicit, IReadList<String> indexNames) {
        // Recorded before the timing check, so even a refused explicit request counts towards the
        // preferred hour.
        if(explicit == Explicit.Yes) {
            this.setNextExplicitMergeHour(now);
        }
        if(!this.isTimeToStartMerge(now, explicit)) {
            return false;
        }
        // Testing the flag and submitting under one lock means two concurrent callers cannot both
        // submit; the second gets false.
        synchronized (this.sync) {
            if(this.forceMergeRunning) {
                return false;
            }
            this.forceMergeRunning = true;
            this.taskExecutor.get().submit(this.createForceMergeTask(indexNames));
        }
        // True means a task was submitted, not that anything was merged.
        return true;
    }

    /**
     * Можно ли запускать merge в указанное время?
     * Этот метод помогает выбрать время запуска merge.
     * @param time Текущее время в UnixMillis
     */
    @Override
    public boolean isTimeToStartMerge(@UnixMillis long time, Explicit explicit) {
        if(this.isForceMergeRunning()) {
            return false;
        }
        long lastCompleted = this.getLastTaskEndTime();
        // Явно запрошенный merge проверяет только время простоя
        if(explicit == Explicit.Yes) {
            // With no finished task yet, the first explicit request is allowed at once.
            if(lastCompleted == 0L) {
                // первое явное обращение
                return true;
            }
            long elapsed = time - lastCompleted;
            // Example: with the default 18-hour idleTime, a task ending at 10:00 and a request at
            // 03:00 next day (17 hours later) returns false.
            return elapsed >= this.cfg.idleTime.toMillis();
        }
        // If neither a finished task nor database timings exist, lastCompleted stays 0 and the
        // idle check below passes.
        if(lastCompleted == 0L) {
            // Время последнего окончания merge не установлено, значит merge еще ни разу не проводился.
            // Тогда отсчитываем от момента инициализации базы.
            IFtsDatabase db = this.databaseSupplier.get();
            if(db != null) {
                IFtsDatabaseTimings timings = db.getService(IFtsDatabaseTimings.class);
                if(timings != null) {
                    lastCompleted = timings.databaseInitTimePoint();
                }
            }
        }
        long elapsed = time - lastCompleted;
        if(elapsed < this.cfg.idleTime.toMillis()) {
            return false;
        }
        // The hour window applies only to requests that are not explicit.
        int hour = this.getHour(time);
        return this.preferredMergeHours().isInRange(hour);
    }

    protected int getHour(@UnixMillis long time) {
        return DateTime.of(time).getHour();
    }

    protected long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public boolean isTimeToStartMerge(Explicit explicit) {
        return this.isTimeToStartMerge(this.getCurrentTimeMillis(), explicit);
    }

    /**
     * Возвращает {@code true}, если индексы находятся в процессе слияния.
     */
    @Override
    public boolean isForceMergeRunning() {
        synchronized (this.sync) {
            return this.forceMergeRunning;
        }
    }

    /**
     * Возвращает время окончания последнего завершенного Force Merge Task в миллисекундах 1970 года.
     */
    @Override
    public long getLastTaskEndTime() {
        synchronized (this.sync) {
            return this.lastTaskEndTime;
        }
    }

    /**
     * Возвращает время запуска последнего завершенного Force Merge Task в миллисекундах 1970 года.
     */
    public long getLastTaskStartTime() {
        synchronized (this.sync) {
            return this.lastTaskStartTime;
        }
    }

    /**
     * Предпочтительные часы для начала merge.
     */
    public DayHours preferredMergeHours() {
        synchronized (this.sync) {
            return this.preferredMergeHours;
        }
    }

    protected void preferredMergeHours(DayHours newValue) {
        synchronized (this.sync) {
            this.preferredMergeHours = newValue;
        }
    }

    /**
     * Алгоритм адаптации времени merge к историческим данным запусков извне
     */
    protected void setNextExplicitMergeHour(@UnixMillis long time) {
        // Only the window start moves; its length hours.count is kept. Example: a window starting
        // at 1 with count 5 becomes start 14, count 5 after three daily explicit starts in the
        // 14th hour.
        this.explicitMergeCounter.nextExplicitMerge(time);
        int startHour = this.explicitMergeCounter.preferredStartHour();
        if(startHour >= 0) {
            final DayHours hours = this.preferredMergeHours();
            // приоритетный час запуска изменился по сравнению с предыдущим
            if(hours.start != startHour) {
                this.preferredMergeHours(
                        new DayHours(startHour, hours.count));
                IFtsDatabase db = this.databaseSupplier.get();
                if(db != null) {
                    db.getLogger().info(() -> "Preferred merge hours changed. start: "
                            + startHour + ", range: " + hours.count);
                }
            }
        }
    }

    protected void onMergeCompleted(MergeResultsInfo results) {
        // Times are stored under sync before logging, also on cancellation, so a cancelled job
        // still restarts the idle period and sets the start time used by dbIsNotChanged.
        synchronized(this.sync) {
            this.forceMergeRunning = false;
            this.lastTaskStartTime = results.jobStartTime;
            this.lastTaskEndTime = results.jobEndTime;
        }

        final IFtsDatabase db = this.databaseSupplier.get();
        if(db == null) {
            return;
        }
        final ILightLog log = db.getLogger();
        // All three nested exception types extend CancellationException, so cancellations are
        // logged at info level and never as failures.
        if(results.exception instanceof CancellationException) {
            if(results.exception instanceof DbIsNotChangedException) {
                log.info(() -> "Force merge cancelled because db is not changed.");
            } else if(results.exception instanceof ManualCancellingException) {
                log.info(() -> "Force merge cancelled manually.");
            } else if(results.exception instanceof DbClosingException) {
                log.info(() -> "Force merge cancelled because db was locked or closed.");
            } else {
                log.info(() -> "Force merge cancelled by unknown causes.");
            }
            return;
        }
        final long totalDuration = results.jobEndTime - results.jobStartTime;
        if(results.exception != null) {
            /* В процессе merge возникли какие-то исключения. Извещаем об этом администратора. */
            log.severe(() -> "Force merge is broken by exception.\r\nDetails: " + ErrorTools.makeDetailedText(results.exception));
            // A failed run of at least 10 seconds also logs a warning with its duration.
            if(totalDuration >= 10L * 1000L) {
                log.warn(() -> "Some data have been merged. "
                        + " Time: " + Duration.ofMillis(totalDuration));
            }
            return;
        }
        // Empty when every index was skipped, so no summary is written.
        if(results.indices.knownSize() == 0) {
            // Нет обновившихся индексов. Поэтому не вызываем пустых логов.
            return;
        }
        // Нормальное завершение всего цикла merge без оговорок
        log.info(() -> "Database merged. "
                + " Time: " + Duration.ofMillis(totalDuration)
                + ", numSegmentsBefore: " + results.numSegmentsBefore
                + ", numSegmentsAfter: " + results.numSegmentsAfter
                + ", numIndices: " + results.indices.knownSize());
        // Per-index details go to trace for runs up to 30 seconds and to info for longer ones.
        ILightLog.Func msg = totalDuration <= 30L * 1000L ? log::trace : log::info;
        final int count = Math.min(10, results.indices.size());
        if(count > 0) {
            // Negating compareTo sorts by descending duration, so first() is the slowest merge.
            results.indices.sort((o1, o2) -> o1.duration.compareTo(o2.duration) * -1);
            Duration first = results.indices.first().duration;
            // The slowest list, at most 10 entries, is written only if the slowest merge took over
            // one second.
            if(first.toMillis() > 1000L) {
                msg.log(() -> "Most slower merges: ");
                for(int i = 0; i < count; ++i) {
                    final OneIndexMergedInfo index = results.indices.get(i);
                    msg.log(() -> "    Index: " + index.indexName
                            + ", Time: " + index.duration
                            + ", numSegmentsBefore: " + index.numSegmentsBefore
                            + ", numSegmentsAfter: " + index.numSegmentsAfter);
                }
            }
        }
    }

    /**
     * Merges of one second or more log at info; faster ones log at trace only when the segment
     * count dropped. Example: 400 ms with 12 to 12 segments logs nothing, 400 ms with 12 to 1 logs
     * at trace.
     */
    protected void onIndexMaybeMerged(IFtsIndex index, OneIndexMergedInfo info) {
        final ILightLog log = index.getLogger();
        ILightLog.Func msg = log::info;
        if(info.duration.toMillis() < 1000L) {
            if(info.numSegmentsBefore <= info.numSegmentsAfter) {
                msg = null;
            } else {
                msg = log::trace;
            }
        }
        if(msg != null) {
            msg.log(() -> "Index merged." +
                    " Time: " + info.duration +
                    ", numSegmentsBefore: " + info.numSegmentsBefore +
                    ", numSegmentsAfter: " + info.numSegmentsAfter);
        }
    }

    @ReturnNull
    protected IFtsIndexMerger getAllowedIndexMerger(IFtsIndex index) {
        final ILightLog log = index.getLogger();
        if(!(index instanceof IFtsIndexMerger)) {
            /* Если индекс не поддерживает слияние, то нет смысла вызывать для него forceMerge */
            log.warn(() -> "The merging is not supported for the index '"
                    + index.getIndexName()
                    + "'");
            return null;
        }
        // An index in reindex mode is merged only if it exposes IFtsIndexTimings and no documents
        // were added for at least two hours.
        if(index.getIndexer().reindexMode()) {
            if(index instanceof IFtsIndexTimings) {
                IFtsIndexTimings timings = (IFtsIndexTimings) index;
                long lastAdded = timings.lastAddedDocumentsTimePoint();
                Duration duration = Duration.ofMillis(System.currentTimeMillis() - lastAdded);
                if(duration.toHours() >= 2L) {
                    return (IFtsIndexMerger) index;
                }
            }
            log.warn(() -> "Can not allow merging due to the index '"
                    + index.getIndexName()
                    + "' is still in reindex mode.");
            return null;
        }
        return (IFtsIndexMerger) index;
    }

    /**
     * Filled by the task lambda and then read by onMergeCompleted; the totals are sums over the
     * merged indices.
     */
    public static class MergeResultsInfo {

        @UnixMillis
        public long jobStartTime = 0L;
        @UnixMillis
        public long jobEndTime = 0L;
        public ILineList<OneIndexMergedInfo> indices = new LineList<>();
        public Exception exception = null;
        public int numSegmentsBefore = 0;
        public int numSegmentsAfter = 0;
    }

    public static class OneIndexMergedInfo {

        /** Наименование индекса */
        public String indexName;
        /** Фактическое время merge индекса */
        public Duration duration;
        public int numSegmentsBefore = 0;
        public int numSegmentsAfter = 0;
    }

    /**
     * These types let onMergeCompleted tell the cancellation causes apart.
     */
    protected static class DbIsNotChangedException extends CancellationException {
    }

    protected static class ManualCancellingException extends CancellationException {
    }

    protected static class DbClosingException extends CancellationException {
    }

    /**
     * True only when timings report a positive last-update time no later than the previous task's
     * start. Example: previous task started 01:00 and last update was 00:30, so the job is
     * cancelled. A missing database, timings or update time lets the merge proceed.
     */
    protected boolean dbIsNotChanged() {
        IFtsDatabase db = this.databaseSupplier.get();
        if(db == null) {
            return false;
        }
        IFtsDatabaseTimings timings = db.getService(IFtsDatabaseTimings.class);
        if(timings != null) {
            long lastUpdated = timings.lastUpdatedTimePoint();
            if(lastUpdated <= 0L) {
                return false;
            }
            return lastUpdated <= this.getLastTaskStartTime();
        }
        return false;
    }

    /**
     * Hook for supplying a different task type.
     */
    protected ForceMergeTask createForceMergeTask(IReadList<String> indexNames) {
        return new ForceMergeTask(indexNames);
    }
}
