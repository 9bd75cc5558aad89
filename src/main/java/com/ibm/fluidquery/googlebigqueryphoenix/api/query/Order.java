package com.ibm.fluidquery.googlebigqueryphoenix.api.query;

import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;

/**
 * The order of a query: by one column, ascending or descending.
 */
public class Order
{
  private final Column column;
  private final boolean descending;

  public Order(final Column column, final boolean descending)
  {
    this.column = column;
    this.descending = descending;
  }

  public Column getColumn() { return column; }
  public boolean isDescending() { return descending; }
}
