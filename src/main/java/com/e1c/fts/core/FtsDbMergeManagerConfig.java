package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.base.time.DayHours;
import com.e1c.base.time.Duration;

/**
 * FtsDbMergeManager clones this. Explicit runs move only its own start hour, never this field.
 */
public class FtsDbMergeManagerConfig extends SimpleConfig<FtsDbMergeManagerConfig> {

    /** Время простоя, после которого можно запускать force-merge */
    public Duration idleTime = Duration.ofHours(18L);
    /** Время суток, когда предпочтительно инициировать force-merge */
    public DayHours preferredMergeHours = DayHours.Night;
}
