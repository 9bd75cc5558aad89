package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;

import java.util.List;

/**
 * A data source's catalog: loaded from the service through a connection.
 */
public interface MetadataProvider
{
  void load(Connection conn);

  List<SchemaNode> getSchemas();
}
