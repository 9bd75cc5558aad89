package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A schema node as the engine names it, tied to the catalog it belongs to. No rule of this driver
 * reads it, so none of it is kept.
 */
public class CatalogNode
{
  /**
   * @param temporary whether the node is made for one result rather than taken from the catalog
   */
  public CatalogNode(final AtomicReference<MetadataProvider> catalogRef, final SchemaNode schema,
      final boolean temporary)
  {
  }

  public void setName(final String name) { }
}
