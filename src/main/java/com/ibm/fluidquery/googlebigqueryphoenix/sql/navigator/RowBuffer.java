/*
 * Collects a result's rows as Object arrays, one value per column in order, and carries the
 * result's metadata. Rows are added until finish is called; after that the list is read-only.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ExecutionContext;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of a result, each the column values in order; finished when no more are added.
 */
public class RowBuffer {
    private final ResultMetaData metaData;
    private List<Object[]> rows = new ArrayList<>();

    public RowBuffer(final ExecutionContext context, final ResultMetaData metaData) {
        this.metaData = metaData;
    }

    public void add(final Object[] row) {
        rows.add(row);
    }

    /**
     * Wrapping the list as unmodifiable makes any later add throw UnsupportedOperationException,
     * while size and get keep working as before.
     */
    public void finish() {
        rows = Collections.unmodifiableList(rows);
    }

    public int size() {
        return rows.size();
    }

    public Object[] get(final int i) {
        return rows.get(i);
    }

    public ResultMetaData getMetaData() {
        return metaData;
    }
}
