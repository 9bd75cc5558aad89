package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A table as the engine reads it: its catalog table and its columns in order.
 */
public class TableDefinition
{
  private final String name;
  private final Table table;
  private List<MetaColumn> columns = new ArrayList<>();
  public int columnCount;

  public TableDefinition(final String name, final CatalogNode catalogNode, final Table table, final ResultKind kind)
  {
    this.name = name;
    this.table = table;
  }

  public void setColumns(final List<MetaColumn> columns)
  {
    this.columns = columns;
    this.columnCount = columns.size();
  }

  public String getName() { return name; }
  public Table getTable() { return table; }
  public List<MetaColumn> getColumns() { return columns; }
}
