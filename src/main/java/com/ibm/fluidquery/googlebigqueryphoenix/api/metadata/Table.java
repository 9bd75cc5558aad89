/*
 * Holds one catalog table: its owning schema, fixed at construction, its name, kind and remarks,
 * and the list of its fields, which getChildren hands out itself so callers fill it in place.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A table or view of a catalog schema, with its fields.
 */
public abstract class Table implements FieldContainer
{
  private final SchemaNode schema;
  private final List<FieldNode> children = new ArrayList<>();
  private String name;
  /**
   * A new table counts as TABLE until setType says otherwise; name and remarks start null.
   */
  private TableType type = TableType.TABLE;
  private String remarks;

  protected Table(final SchemaNode schema)
  {
    this.schema = schema;
  }

  public SchemaNode getSchema() { return schema; }
  public String getName() { return name; }
  public void setName(final String name) { this.name = name; }
  public TableType getType() { return type; }
  public void setType(final TableType type) { this.type = type; }
  public String getRemarks() { return remarks; }
  public void setRemarks(final String remarks) { this.remarks = remarks; }

  @Override
  public List<FieldNode> getChildren()
  {
    return children;
  }
}
