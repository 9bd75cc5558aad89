package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema of a catalog (a BigQuery dataset), holding its tables.
 */
public abstract class SchemaNode
{
  private String name;
  private List<Table> tables = new ArrayList<>();

  /**
   * A new table of this schema, not yet added to it.
   */
  public abstract Table newTable();

  /**
   * The schema's first table, made and added when it has none.
   */
  public Table getTable()
  {
    if (tables.isEmpty())
      tables.add(newTable());

    return tables.get(0);
  }

  public String getName() { return name; }
  public void setName(final String name) { this.name = name; }
  /** Marks the connection's default dataset; no rule of this driver reads it, so it is not kept. */
  public void setDefault(final boolean isDefault) { }

  public void setTables(final List<Table> tables)
  {
    this.tables = tables;
  }

  public List<Table> getChildren()
  {
    return tables;
  }

  public int getTableCount()
  {
    return tables.size();
  }
}
