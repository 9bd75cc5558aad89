/*
 * Holds an ordered list of values and writes it as a bracketed JSON array, each element writing
 * itself through its own appendTo.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array of values.
 */
public class ListData extends DataValue
{
  private final List<DataValue> values = new ArrayList<>();

  public void add(final DataValue value)
  {
    values.add(value);
  }

  public int size()
  {
    return values.size();
  }

  public DataValue get(final int i)
  {
    return values.get(i);
  }

  @Override
  public DataType getType()
  {
    return DataType.Record;
  }

  @Override
  public StringBuilder appendTo(final StringBuilder buf, final boolean bare)
  {
    buf.append('[');

    // A comma goes before every element but the first, and elements are written non-bare, so two
    // elements give [a,b] and an empty list gives [].
    for (int i = 0; i < values.size(); i++)
      values.get(i).appendTo(buf.append(i == 0 ? "" : ","), false);

    return buf.append(']');
  }
}
