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

  /*
   * What the catalog tells of the type's use; no rule of this driver reads it.
   */
  default void setRepeatable(boolean repeatable) { }

  default void setSortable(boolean sortable) { }

  default void setSearchable(boolean searchable) { }

  default void setSelectable(boolean selectable) { }
}
