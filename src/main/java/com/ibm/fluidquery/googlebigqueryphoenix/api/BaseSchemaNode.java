package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;

/**
 * A schema of a catalog; the catalog decides which table class it holds.
 */
public abstract class BaseSchemaNode extends SchemaNode
{
  private final AbstractCatalog catalog;

  protected BaseSchemaNode(final AbstractCatalog catalog)
  {
    this.catalog = catalog;
  }

  @Override
  public abstract BaseTable newTable();
}
