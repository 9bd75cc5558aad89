package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ColumnType;

/**
 * The description of a result column: where it comes from, its type and whether it may be null.
 * No rule of this driver reads it, so none of it is kept.
 */
public class ColumnDescriptor {
    public ColumnDescriptor(final String catalog, final String schema, final String table, final String column) {
    }

    public void setColumnType(final ColumnType columnType) { }
    public void setNullable(final boolean nullable) { }
}
