package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.CachedResult;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;

/**
 * A result: rows (kind ROWS) or an update count (kind UPDATE_COUNT), with its metadata. Before
 * execution, a result also names what is asked for: the SQL, its generation and the rows wanted.
 */
public class ResultSet {
    public static final int UPDATE_COUNT = 1;
    public static final int ROWS = 3;

    /** No rows changed. */
    public static final ResultSet EMPTY = new ResultSet(UPDATE_COUNT, 0);
    /** One row changed. */
    public static final ResultSet ONE_ROW = new ResultSet(UPDATE_COUNT, 1);

    public int resultKind;
    public ResultMetaData metaData;
    public RowBuffer rows;
    /** What the statement adds to its result, such as the service's job id. */
    public Object extra;

    private final int updateCount;
    private String sql;
    private int generation;
    private long rangeStart;
    private long rangeEnd = Long.MAX_VALUE;

    public ResultSet(final int resultKind) {
        this(resultKind, -1);
    }

    public ResultSet(final int resultKind, final int updateCount) {
        this.resultKind = resultKind;
        this.updateCount = updateCount;
    }

    public static ResultSet create(final RowBuffer rows) {
        final ResultSet rs = new ResultSet(ROWS);
        rs.rows = rows;
        rs.metaData = rows.getMetaData();
        return rs;
    }

    /**
     * A request for the result of SQL text, all rows.
     */
    public static ResultSet request(final String sql, final int generation) {
        final ResultSet rs = new ResultSet(ROWS);
        rs.sql = sql;
        rs.generation = generation;
        return rs;
    }

    public int getUpdateCount() { return updateCount; }
    public String getSql() { return sql; }
    public int getGeneration() { return generation; }
    public long getRangeStart() { return rangeStart; }
    public long getRangeEnd() { return rangeEnd; }
    /** The statement that gave this result; no rule of this driver reads it, so it is not kept. */
    public void setStatement(final CachedResult statement) { }
}
