/*
 * Walks the rows of a streaming reader. next advances the reader, getRow builds an array of the
 * selected columns' values in list order, and close closes the reader.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;

import java.util.List;

/**
 * Steps through the rows a reader reads, giving each as the values of the selected columns.
 */
public class RowCursor {
    private final Connection connection;
    private final StreamingResultReader reader;
    private final List<MetaColumn> columns;

    public RowCursor(final Connection connection, final StreamingResultReader reader, final List<MetaColumn> columns) {
        this.connection = connection;
        this.reader = reader;
        this.columns = columns;
    }

    public boolean next() {
        return reader.next();
    }

    public Object[] getRow() {
        final Object[] row = new Object[columns.size()];

        // Each column converts the reader's raw value itself, given the connection, so index i of
        // the row matches column i of the list.
        for (int i = 0; i < row.length; i++)
            row[i] = columns.get(i).getValue(connection, reader.getValue(columns.get(i)));

        return row;
    }

    public void close() {
        reader.close();
    }
}
