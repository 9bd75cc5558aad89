package com.ibm.fluidquery.googlebigqueryphoenix.sql.result;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ColumnDescriptor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ColumnType;

import java.util.Arrays;

/**
 * The columns of a result: their types, SQL type codes, names and descriptions.
 */
public class ResultMetaData {
    public ColumnType[] fields;
    public int[] columnTypes;
    public String[] columnNames;
    public ColumnDescriptor[] columnDescriptors;
    private int[] ordinalPositions;

    /**
     * @param visible how many columns the caller sees; here all
     * @param total   how many columns there are
     */
    public static ResultMetaData create(final ColumnType[] types, final int[] ordinalPositions, final int visible,
            final int total) {
        final ResultMetaData m = create(total);
        m.fields = types;
        m.ordinalPositions = ordinalPositions;
        return m;
    }

    public static ResultMetaData create(final int count) {
        final ResultMetaData m = new ResultMetaData();
        m.fields = new ColumnType[count];
        m.columnTypes = new int[count];
        m.columnNames = new String[count];
        m.ordinalPositions = new int[count];
        return m;
    }

    public int getColumnCount() {
        return fields.length;
    }

    /**
     * The same column types in the same order.
     */
    public boolean matches(final ResultMetaData other) {
        return Arrays.equals(fields, other.fields) && Arrays.equals(ordinalPositions, other.ordinalPositions);
    }
}
