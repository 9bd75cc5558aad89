package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * The SQL type of a field of the SQL view: a scalar field is its own type, a record field has a
 * struct type.
 */
public interface SqlType
{
  String getName();

  String getTypeName();

  int getSqlType();

  int getLength();

  int getScale();

  boolean isNullable();

  void setName(String name);

  void setNullable(boolean nullable);

  /**
   * The id of the type in the driver's type system.
   */
  int getId();

  void setRepeatable(boolean repeatable);

  void setSortable(boolean sortable);

  void setSearchable(boolean searchable);

  void setSelectable(boolean selectable);
}
