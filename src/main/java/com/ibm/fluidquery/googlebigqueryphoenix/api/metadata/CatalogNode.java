package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A schema node as the engine names it, tied to the catalog it belongs to.
 */
public class CatalogNode
{
  private final AtomicReference<MetadataProvider> catalogRef;
  private final SchemaNode schema;
  private final boolean temporary;
  private String name;

  /**
   * @param temporary whether the node is made for one result rather than taken from the catalog
   */
  public CatalogNode(final AtomicReference<MetadataProvider> catalogRef, final SchemaNode schema,
      final boolean temporary)
  {
    this.catalogRef = catalogRef;
    this.schema = schema;
    this.temporary = temporary;
    this.name = schema.getName();
  }

  public void setName(final String name) { this.name = name; }
}
