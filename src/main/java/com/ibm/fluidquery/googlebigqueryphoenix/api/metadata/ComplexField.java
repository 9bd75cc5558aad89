package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A field made of other fields: a LIST holding its element field, or a UDT of named fields.
 */
public class ComplexField extends FieldNode implements FieldContainer
{
  public final ComplexKind kind;
  private final List<FieldNode> children = new ArrayList<>();

  public ComplexField(final FieldContainer parent, final ComplexKind kind, final int position)
  {
    super(parent);
    this.kind = kind;
    setPosition(position);
  }

  @Override
  public boolean isComposite()
  {
    return true;
  }

  @Override
  public List<FieldNode> getChildren()
  {
    return children;
  }
}
