/*
 * A column's type, made of a data type and a length and compared by value, so the column types of
 * two results can be matched column by column.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.types;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

import java.util.Objects;

/**
 * The type of a result column: a data type and its length.
 */
public final class ColumnType {
    private final DataType type;
    private final int length;

    public ColumnType(final DataType type, final int length) {
        this.type = type;
        this.length = length;
    }

    @Override
    public boolean equals(final Object o) {
        // Equal when the SQL type codes, type names and lengths all match; hashCode uses only the
        // name and length, which equal types share.
        return o instanceof ColumnType && ((ColumnType)o).type.getSqlType() == type.getSqlType()
                && ((ColumnType)o).type.getName().equals(type.getName()) && ((ColumnType)o).length == length;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type.getName(), length);
    }
}
