/*
 * Holds a database path pattern as folder segments plus the index of the one segment that names
 * the database. The constructor rejects an index outside the array and any search pattern in
 * another segment, so only the name segment can hold wildcards.
 */
package com.e1c.fts.storage;

import com.e1c.core.io.Fn;

public class FtsDbPathPattern {
    protected final String[] dbPathPattern;
    protected final int dbNameIndex;

    public FtsDbPathPattern(String[] dbPathPattern, int dbNameIndex) {
        if (dbNameIndex < 0 || dbNameIndex >= dbPathPattern.length)
            throw new ArrayIndexOutOfBoundsException( "The index of database name is out of bounds of dbPathPattern." );
        this.dbPathPattern = dbPathPattern;
        this.dbNameIndex = dbNameIndex;

        for (int i = 0; i < dbPathPattern.length; i++) {
            String pattern = dbPathPattern[i];

            if (Fn.isSearchPattern(pattern) && i != dbNameIndex) {
                throw new UnsupportedOperationException(
                    "File search pattern can only be for db name. Maybe dbNameIndex is wrong." +
                    " See dbPathPattern: " + Fn.buildPath(dbPathPattern));
            }
        }
    }

    public String[] copyPattern() {
        // Returns a clone so callers can overwrite the name segment without changing the stored
        // pattern.
        return dbPathPattern.clone();
    }

    public int dbNameIndex() {
        return dbNameIndex;
    }
}
