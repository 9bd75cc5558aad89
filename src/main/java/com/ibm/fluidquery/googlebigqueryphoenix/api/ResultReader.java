package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * Reads a result row by row.
 */
public abstract class ResultReader
{
  /** Set once no more rows will come. */
  public boolean endOfData;
  /** The row read last, from 0; -1 before the first. */
  protected int currentRow = -1;

  /**
   * Reads the next row; false when there is none.
   */
  protected abstract boolean nextRow();

  public boolean next()
  {
    if (endOfData)
      return false;

    if (!nextRow())
    {
      endOfData = true;
      return false;
    }

    currentRow++;
    return true;
  }

  /**
   * Raises a reading error: 9949 a character other than the one expected (arguments: expected,
   * found), 9952 input that ended early.
   */
  protected void reportError(final int number, final String... args)
  {
    throw ErrorFactory.create(number, (Object[])args);
  }
}
