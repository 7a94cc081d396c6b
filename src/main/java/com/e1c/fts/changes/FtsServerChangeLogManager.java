/*
 * Holds the database set it is built with; passing null throws NullPointerException.
 */
package com.e1c.fts.changes;

import com.e1c.fts.api.core.IFtsDatabases;

import java.util.Objects;

public class FtsServerChangeLogManager {
    
    protected IFtsDatabases server;

    public FtsServerChangeLogManager(IFtsDatabases server) {
        this.server = Objects.requireNonNull(server);
        }
    
    
    
}
