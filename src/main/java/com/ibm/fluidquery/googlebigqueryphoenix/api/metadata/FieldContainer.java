package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.List;

/**
 * A node that holds fields in order: a table or a complex field.
 */
public interface FieldContainer
{
  List<FieldNode> getChildren();

  default void addChild(final FieldNode field)
  {
    getChildren().add(field);
  }

  default FieldNode getChild(final int i)
  {
    return getChildren().get(i);
  }

  default int getChildCount()
  {
    return getChildren().size();
  }
}
