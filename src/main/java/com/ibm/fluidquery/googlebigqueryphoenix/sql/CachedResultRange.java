package com.ibm.fluidquery.googlebigqueryphoenix.sql;

/**
 * A compiled statement that gives a range of rows; a rebuilt copy keeps its range.
 */
public abstract class CachedResultRange extends CachedResult {
    protected CachedResultRange(final SqlKeys.StatementKey key) {
        super(key);
    }
}
