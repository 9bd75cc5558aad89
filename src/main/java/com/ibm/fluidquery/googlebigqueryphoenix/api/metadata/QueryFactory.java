package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;

import java.util.List;

/**
 * Builds the SQL view of a loaded catalog.
 */
public interface QueryFactory
{
  List<SqlTable> build(Connection conn, MetadataProvider catalog);
}
