package com.e1c.fts.changes;

import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;

/** Результат записи в лог изменений. */
public class WriteResults {
    public int countRecords;
    /** Точка времени, присвоенная записанным записям. */
    public IDateTime startTime;
    public IDateTime endTime;
    /** Сколько ожидалась точка времени позже предыдущей. */
    public Duration throttleWaitTime;
}
