package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;

/**
 * A schema of a catalog; the catalog decides which table class it holds.
 */
public abstract class BaseSchemaNode extends SchemaNode
{
  protected BaseSchemaNode(final AbstractCatalog catalog)
  {
  }

  @Override
  public abstract BaseTable newTable();
}
