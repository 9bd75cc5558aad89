package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * A column that a query selects: a field of its table.
 */
public interface Column
{
  String getName();

  FieldNode getField();

  /**
   * A REPEATED column: its field is a LIST.
   */
  default boolean isRepeated()
  {
    final FieldNode f = getField();

    return f instanceof ComplexField && ((ComplexField)f).kind == ComplexKind.LIST;
  }
}
