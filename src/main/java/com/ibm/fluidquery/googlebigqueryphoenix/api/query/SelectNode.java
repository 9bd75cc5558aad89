package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Range;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;

import java.util.List;

/**
 * A query node that selects columns of its source.
 */
public class SelectNode extends QueryNode
{
  public final List<? extends Column> columns;

  /**
   * @param order null for the source's own order
   * @param range null for all rows
   */
  public SelectNode(final Source source, final List<? extends Column> columns, final Order order, final Range range)
  {
    super(source, order, range);
    this.columns = columns;
  }
}
