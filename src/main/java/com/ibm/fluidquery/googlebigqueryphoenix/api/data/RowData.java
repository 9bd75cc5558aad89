/*
 * Holds one row's values by position and grows on demand when a position past the end is set.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one row as read, by position.
 */
public class RowData
{
  private final List<DataValue> values = new ArrayList<>();

  public void setValue(final int i, final DataValue value)
  {
    // Pads with SQL NULL up to position i, so setValue(2, v) on an empty row leaves NULL, NULL, v
    // and size 3.
    while (values.size() <= i)
      values.add(DataValue.NULL);

    values.set(i, value);
  }

  public DataValue getValue(final int i)
  {
    return values.get(i);
  }

  public int size()
  {
    return values.size();
  }

  public void clear()
  {
    values.clear();
  }
}
