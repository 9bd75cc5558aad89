package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of the SQL view, made from a catalog table; its fields are the SQL columns.
 */
public class SqlColumn
{
  private final String name;
  private final Table node;
  private List<SqlField> fields = new ArrayList<>();

  public SqlColumn(final String name, final SqlTable table, final Table node, final ColumnSource source)
  {
    this.name = name;
    this.node = node;
  }

  public String getName() { return name; }
  public Table getNode() { return node; }
  public List<SqlField> getFields() { return fields; }
  public void setFields(final List<SqlField> fields) { this.fields = fields; }
}
