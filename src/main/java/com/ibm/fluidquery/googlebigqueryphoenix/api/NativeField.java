package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;

/**
 * A scalar field of a native type, such as INT64 or STRING; it is its own SQL type.
 */
public class NativeField extends FieldNode implements SqlType
{
  private final String typeName;
  private int length;

  public NativeField(final FieldContainer parent, final String typeName)
  {
    super(parent);
    this.typeName = typeName;
    this.length = getFactory().getType(typeName).getLength();
  }

  @Override
  public String getTypeName()
  {
    return typeName;
  }

  @Override
  public int getSqlType()
  {
    return getFactory().getType(typeName).getSqlType();
  }

  @Override
  public int getLength()
  {
    return length;
  }

  public void setLength(final int length)
  {
    this.length = length;
  }

  @Override
  public int getId()
  {
    return getFactory().getType(typeName).getId();
  }

  @Override
  public int getScale()
  {
    return getFactory().getType(typeName).getScale();
  }
}
