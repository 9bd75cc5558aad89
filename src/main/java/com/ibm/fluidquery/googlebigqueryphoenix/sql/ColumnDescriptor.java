package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.ColumnType;

/**
 * The description of a result column: where it comes from, its type and whether it may be null.
 */
public class ColumnDescriptor
{
  public final String catalog;
  public final String schema;
  public final String table;
  public final String column;
  private ColumnType columnType;
  private boolean nullable = true;

  public ColumnDescriptor(final String catalog, final String schema, final String table, final String column)
  {
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.column = column;
  }

  public void setColumnType(final ColumnType columnType) { this.columnType = columnType; }
  public void setNullable(final boolean nullable) { this.nullable = nullable; }
}
