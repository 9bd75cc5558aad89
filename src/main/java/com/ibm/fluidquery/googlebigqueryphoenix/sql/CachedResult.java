package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;

/**
 * A compiled statement as the statement cache keeps it: its SQL, the naming context it was
 * compiled in, its result and parameter metadata, and when it was compiled.
 */
public abstract class CachedResult {
    /** How the statement runs: 2 for a metadata statement. */
    public int mode;
    /** The rows wanted, set on every acquire. */
    public long rangeStart;
    public long rangeEnd;

    private final SqlKeys.QueryText queryText;
    private String sql;
    private long id = -1L;
    private long compileTimestamp;
    private int generation;
    protected ResultMetaData metaData = ResultMetaData.create(0);
    protected ResultMetaData parameterMetaData = ResultMetaData.create(0);

    protected CachedResult(final SqlKeys.StatementKey key) {
        this.queryText = SqlKeys.create(key.value, false);
    }

    public abstract ResultSet execute(ExecutionContext context);

    public ResultMetaData getMetaData() { return metaData; }
    public ResultMetaData getParameterMetaData() { return parameterMetaData; }
    public SqlKeys.QueryText getQueryText() { return queryText; }
    public String getSql() { return sql; }
    protected void setSql(final String sql) { this.sql = sql; }
    public long getId() { return id; }
    void setId(final long id) { this.id = id; }
    long getCompileTimestamp() { return compileTimestamp; }
    void setCompileTimestamp(final long compileTimestamp) { this.compileTimestamp = compileTimestamp; }
    int getGeneration() { return generation; }
    void setGeneration(final int generation) { this.generation = generation; }

    /**
     * A compiled statement stays valid; the cache recompiles it when the schema has changed since.
     */
    public boolean isValid() { return true; }

    void setRange(final long start, final long end) {
        rangeStart = start;
        rangeEnd = end;
    }

    /**
     * This result as a range of rows; null when it is not one.
     */
    CachedResultRange getRange() {
        return null;
    }
}
