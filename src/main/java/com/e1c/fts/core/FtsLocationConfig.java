/*
 * Configuration holding the root folder list and the database path pattern; both fields stay null
 * until set.
 */
package com.e1c.fts.core;

import com.e1c.base.collection.IReadList;
import com.e1c.base.config.SimpleConfig;
import com.e1c.fts.storage.FtsDbPathPattern;

public class FtsLocationConfig extends SimpleConfig<FtsLocationConfig> {
    
    public IReadList<String> rootFolders;
    public FtsDbPathPattern dbPathPattern;


}
