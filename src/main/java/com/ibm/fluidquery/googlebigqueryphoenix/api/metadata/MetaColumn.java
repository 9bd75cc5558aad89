package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.convert.Converter;

/**
 * A column of a table definition: a field and its SQL type. A scalar field is its own type; a
 * record or repeated field has a struct type and a formatter that gives its value as text.
 */
public class MetaColumn implements Column
{
  private final String name;
  private final SqlType type;
  private final FieldNode field;
  private Converter<String> formatter;

  /**
   * A record or repeated column.
   *
   * @param typeId the id of its struct type
   * @param extra  unused; null
   */
  public MetaColumn(final String name, final TableDefinition table, final SqlType type, final FieldNode field,
      final int typeId, final Object extra)
  {
    this.name = name;
    this.type = type;
    this.field = field;
  }

  /**
   * A scalar column: its type is its field.
   *
   * @param extra unused; null
   */
  public MetaColumn(final String name, final TableDefinition table, final SqlType type, final int position,
      final Object extra)
  {
    this.name = name;
    this.type = type;
    this.field = (FieldNode)type;
  }

  @Override public String getName() { return name; }
  @Override public FieldNode getField() { return field; }
  public SqlType getType() { return type; }
  public void setFormatter(final Converter<String> formatter) { this.formatter = formatter; }

  /**
   * The column's value from a value read: a JSONIFY field through the formatter, a scalar through
   * its type's converter at the column's length.
   */
  public Object getValue(final Connection c, final DataValue value)
  {
    if (field.getResultKind() == ResultKind.JSONIFY && formatter != null)
      return formatter.convert(c, this, value, 0, -1);

    return field.getFactory().getType(type.getTypeName()).getConverter().convert(c, this, value, type.getLength(), -1);
  }
}
