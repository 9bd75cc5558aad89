package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * The rows a query gives: at most limit rows (Integer.MAX_VALUE for no limit) after skipping
 * offset rows.
 */
public class Range
{
  private final int limit;
  private final long offset;

  public Range(final int limit, final long offset)
  {
    this.limit = limit;
    this.offset = offset;
  }

  public int getLimit() { return limit; }
  public long getOffset() { return offset; }
}
