package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * A table the engine reads, under its statement key: a table definition and its columns.
 */
public class SqlTable
{
  private final SqlKeys.StatementKey key;
  private final TableDefinition definition;
  private final List<MetaColumn> columns = new ArrayList<>();
  private int rowCount;

  public SqlTable(final Session session, final SqlKeys.StatementKey key, final TableDefinition definition)
  {
    this.key = key;
    this.definition = definition;
  }

  public TableDefinition getDefinition() { return definition; }
  public int getRowCount() { return rowCount; }
  public void setRowCount(final int rowCount) { this.rowCount = rowCount; }

  /**
   * Adds a column; its key is the table's key's child of the column's name.
   */
  public void addColumn(final Session session, final SqlKeys.StatementKey tableKey, final MetaColumn column)
  {
    session.keys.getOrCreateChild(tableKey, column.getName(), true, tableKey.level + 1);
    columns.add(column);
  }
}
