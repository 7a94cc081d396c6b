/*
 * Thresholds for FailPercentOnStream: an absolute failure cap below the starting index, then a
 * maximum percentage.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

@Dto
public class FailPercentOnStreamConfig extends SimpleConfig<FailPercentOnStreamConfig> {
    
    public int maxFailedItems = 10;
    public int maxFailPercent = 20;
    public int minItemIndexToCalcPercent = 50;
}
