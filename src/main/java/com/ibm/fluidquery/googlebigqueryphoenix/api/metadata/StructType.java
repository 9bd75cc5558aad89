package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

import java.sql.Types;

/**
 * The SQL type of a record field: a struct named after the record, of the record's fields.
 */
public class StructType implements SqlType
{
  private final FieldNode field;
  private final String typeName;
  private String name;
  private boolean nullable;
  private boolean repeatable;
  private boolean sortable;
  private boolean searchable;
  private boolean selectable;

  public StructType(final FieldNode field, final String typeName)
  {
    this.field = field;
    this.typeName = typeName;
    this.name = field.getName();
    this.nullable = field.isNullable();
  }

  @Override public String getName() { return name; }
  @Override public void setName(final String name) { this.name = name; }
  @Override public void setNullable(final boolean nullable) { this.nullable = nullable; }
  @Override public int getId() { return DataType.Record.getId(); }
  @Override public void setRepeatable(final boolean repeatable) { this.repeatable = repeatable; }
  @Override public void setSortable(final boolean sortable) { this.sortable = sortable; }
  @Override public void setSearchable(final boolean searchable) { this.searchable = searchable; }
  @Override public void setSelectable(final boolean selectable) { this.selectable = selectable; }
  @Override public String getTypeName() { return typeName; }
  @Override public int getSqlType() { return Types.STRUCT; }
  @Override public int getLength() { return 0; }
  @Override public int getScale() { return 0; }
  @Override public boolean isNullable() { return nullable; }
}
