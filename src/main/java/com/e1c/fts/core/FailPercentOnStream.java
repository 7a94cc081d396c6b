/*
 * Counts failures in a stream of items and decides when to stop: early items are judged by a
 * failure count, later ones by the failure percentage.
 */
package com.e1c.fts.core;

import java.util.Objects;

public class FailPercentOnStream {

    protected FailPercentOnStreamConfig cfg;
    protected int failCount = 0;
    /**
     * Once set it stays set; nothing here clears it.
     */
    protected boolean mustBeInterrupted;

    public FailPercentOnStream(FailPercentOnStreamConfig cfg) {
        this.cfg = Objects.requireNonNull(cfg);
    }

    public void addFailedItem(int itemIndex) {
        failCount++;

        if (itemIndex >= cfg.minItemIndexToCalcPercent) {
            if (failPercent(itemIndex) > cfg.maxFailPercent) {
                mustBeInterrupted = true;
            }
        } else {
            // when itemIndex < minItemIndexToCalcPercent
            if (failCount > cfg.maxFailedItems) {
                mustBeInterrupted = true;
            }
        }
    }

    /**
     * Items count from index 0, so 12 failures by index 59 give round(1200 / 60) = 20 percent.
     */
    public int failPercent(int itemIndex) {
        return Math.round(100 * (float) failCount / (itemIndex + 1));
    }

    public boolean mustBeInterrupted() {
        return this.mustBeInterrupted;
    }
}
