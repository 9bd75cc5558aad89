package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.BaseTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;

/**
 * A table of a driver's own catalog.
 */
public class ZephyrTable extends BaseTable
{
  public ZephyrTable(final SchemaNode schema)
  {
    super(schema);
  }
}
