package com.e1c.fts.core;

import com.e1c.base.collection.IReadList;
import com.e1c.base.time.Duration;
import com.e1c.core.collection.LineList;
import com.e1c.core.collection.ReadList;
import com.e1c.core.exception.ErrorTools;
import com.e1c.fts.api.core.IFtsDatabase;
import com.e1c.fts.api.core.IFtsDbReindexInfo;
import com.e1c.fts.api.core.IFtsDbReindexManager;
import com.e1c.fts.api.core.IFtsIndex;
import com.e1c.fts.api.core.IFtsIndexer;
import com.e1c.meta.UnixMillis;

import java.util.Objects;

/**
 * Менеджер автоматически завершает перегенерацию индексов базы,
 * простаивающих дольше {@link #reindexIdleTimeout}.
 */
public class FtsDbReindexManager implements IFtsDbReindexManager {
	
    protected IFtsDatabase db;
    /** Время последней проверки индексов (Unix in millis) */
    @UnixMillis
    protected volatile long lastCheckTime = 0;
    /** Период времени между проверками индексов, находящихся в режиме перегенерации */
    protected Duration checkIdleTime = Duration.ofHours(1L);
    /** Время простоя индекса, после которого его перегенерация завершается */
    protected Duration reindexIdleTimeout = Duration.ofHours(24L);
    
    public FtsDbReindexManager(IFtsDatabase db) {
        this.db = Objects.requireNonNull(db);
    }
    
    public IReadList<String> tryFinishReindexing(@UnixMillis long currentTime) {
        // lastCheckTime starts at 0, so the first call always runs a check.
        final long idle = currentTime - this.lastCheckTime;
        if(idle < this.checkIdleTime.toMillis()) {
            return ReadList.empty();
        }
        // The check time is stored before checking, so a failing check is not retried until
        // checkIdleTime has passed.
        this.lastCheckTime = currentTime;
        return tryFinishReindexingInternal(currentTime);
    }

    /**
     * Проверяет индексы, находящиеся в режиме перегенерации и по условиям простоя
     * {@link #reindexIdleTimeout} закрывает их от дальнейшей перестройки
     */
    @Override
    public IReadList<String> tryFinishReindexing() {
        return this.tryFinishReindexing(System.currentTimeMillis());
    }
    
    protected IReadList<String> tryFinishReindexingInternal(@UnixMillis long currentTime) {
        IReadList<IFtsIndex> opened = this.getIndicesInReindexMode(currentTime, this.db);
        if(opened.isEmpty()) {
            return ReadList.empty();
        }
        LineList<String> result = new LineList<>(opened.knownSize());
        opened.forAll(index -> {
            // Indices that are not IFtsIndexer are skipped. Only indices that finished
            // successfully are returned.
            if(index instanceof IFtsIndexer && this.finishReindex(index, (IFtsIndexer) index)) {
                result.add(index.getIndexName());
            }
        });
        return result;
    }

    /**
     * Возвращает индексы базы, простаивающие в режиме перегенерации дольше {@link #reindexIdleTimeout}.
     * @param database База данных, индексы которой проверяются.
     */
    protected IReadList<IFtsIndex> getIndicesInReindexMode(@UnixMillis long currentTime, IFtsDatabase database) {
        IFtsDbReindexInfo reindexing = database.getService(IFtsDbReindexInfo.class);
        if(reindexing == null) {
            // Without a reindex info service, nothing is ever finished.
            return ReadList.empty();
        }
        return reindexing.getIndicesInReindexMode(currentTime, this.reindexIdleTimeout);
    }
    
    /**
     * Завершает перегенерацию индекса с созданием резервной копии.
     * Ошибки записываются в лог индекса, при этом возвращается {@code false}.
     */
    protected boolean finishReindex(IFtsIndex index, IFtsIndexer indexer) {
        // Failures are caught per index, so one failing index does not stop the others.
        try {
            boolean ok = indexer.finishReindex(IFtsIndexer.FinishReindexFlags.MakeBackup);
            if(ok) {
                index.getLogger().warn(() -> "Reindexing finished (closed) automatically by idle timeout. Timeout: " + this.reindexIdleTimeout);
            }
            return ok;
        } catch (Exception ex) {
            index.getLogger().severe(() -> "finishReindex failed.\r\nDetails: " + ErrorTools.makeDetailedText(ex));
            return false;
        }
    }
}
