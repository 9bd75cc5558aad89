package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;

/**
 * A table of a catalog schema.
 */
public class BaseTable extends Table
{
  public BaseTable(final SchemaNode schema)
  {
    super(schema);
  }
}
