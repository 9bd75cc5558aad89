/*
 * Describes a record field's SQL type: the struct name passed in, plus the field's name and
 * nullability, which are read once at construction and afterwards change only through the setters.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

import java.sql.Types;

/**
 * The SQL type of a record field: a struct named after the record, of the record's fields.
 */
public class StructType implements SqlType
{
  private final String typeName;
  private String name;
  private boolean nullable;

  public StructType(final FieldNode field, final String typeName)
  {
    this.typeName = typeName;
    this.name = field.getName();
    this.nullable = field.isNullable();
  }

  @Override public String getName() { return name; }
  @Override public void setName(final String name) { this.name = name; }
  @Override public void setNullable(final boolean nullable) { this.nullable = nullable; }
  /**
   * The id is that of DataType.Record (11), so the driver's type system sees a record, while
   * getSqlType reports Types.STRUCT.
   */
  @Override public int getId() { return DataType.Record.getId(); }
  @Override public String getTypeName() { return typeName; }
  @Override public int getSqlType() { return Types.STRUCT; }
  @Override public int getLength() { return 0; }
  @Override public int getScale() { return 0; }
  @Override public boolean isNullable() { return nullable; }
}
