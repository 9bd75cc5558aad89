package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Range;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a query tree: the source it reads, its order and range, and child queries that read
 * nested repeated fields of its source.
 */
public abstract class QueryNode
{
  private final Source source;
  private final Order order;
  private final Range range;
  private final List<QueryNode> children = new ArrayList<>();

  protected QueryNode(final Source source, final Order order, final Range range)
  {
    this.source = source;
    this.order = order;
    this.range = range;
  }

  public Source getSource() { return source; }
  public Order getOrder() { return order; }
  public Range getRange() { return range; }
  public int getChildCount() { return children.size(); }
  public QueryNode getChild(final int i) { return children.get(i); }
}
