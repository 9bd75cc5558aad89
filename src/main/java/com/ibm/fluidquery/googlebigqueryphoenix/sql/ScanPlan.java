package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Range;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Order;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.SelectNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A scan of a table: its selected columns in an order and range, read by the connection's reader.
 */
public class ScanPlan {
    private final TableDefinition table;
    private final Order order;
    private final Range range;
    private boolean[] selected;

    /**
     * @param order      null for the table's own order
     * @param range      null for all rows
     * @param columnKeys the keys of the result's columns
     */
    public ScanPlan(final TableDefinition table, final Order order, final Range range,
            final SqlKeys.QueryText[] columnKeys, final ParameterFactory.ParameterFactoryContext parameters) {
        this.table = table;
        this.order = order;
        this.range = range;
        this.selected = new boolean[table.columnCount];
        Arrays.fill(selected, true);
    }

    public void setSelectedColumns(final boolean[] selected) {
        this.selected = selected;
    }

    /**
     * Starts reading the request's table through the connection.
     */
    public RowCursor open(final ConnectionFactory factory, final Request request) {
        final List<MetaColumn> columns = new ArrayList<>();

        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                columns.add(table.getColumns().get(i));

        final SelectNode root = new SelectNode(new Source(table.getTable(), null), columns, order, range);

        return new RowCursor(factory, factory.openReader(root, request), columns);
    }
}
