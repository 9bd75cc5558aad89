package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema of the SQL view, made from a catalog schema node; its columns are the SQL tables.
 */
public class SqlTable
{
  private String name;
  private List<SqlColumn> columns = new ArrayList<>();

  /**
   * @param catalog the catalog the node belongs to
   * @param node    the catalog schema node
   * @param derived whether the view made this schema up rather than read it from the catalog
   */
  public SqlTable(final AbstractCatalog catalog, final SchemaNode node, final boolean derived)
  {
    this.name = node.getName();
  }

  public String getName() { return name; }
  public void setName(final String name) { this.name = name; }

  /**
   * Marks the names as the service's own, quoted as they stand.
   */
  public void setNative(final boolean nativeNames) { }
  public List<SqlColumn> getColumns() { return columns; }
  public void setColumns(final List<SqlColumn> columns) { this.columns = columns; }
}
