/*
 * Configuration DTO with one boolean flag, FtsIndexConfig_defaultLanguage, which defaults to
 * false.
 */
package com.e1c.fts.core;

import com.e1c.base.config.SimpleConfig;
import com.e1c.meta.Dto;

@Dto
public class FtsParamsOnlyFromConfig extends SimpleConfig<FtsParamsOnlyFromConfig> {
    
    //FtsIndexConfig
    public boolean FtsIndexConfig_defaultLanguage = false;

}
