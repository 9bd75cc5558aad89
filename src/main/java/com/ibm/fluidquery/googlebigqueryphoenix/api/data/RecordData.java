/*
 * Keeps member names and values in two parallel lists that only add extends, and it extends both
 * together, so index i of one always pairs with index i of the other. Members are read by name or
 * by position and written out as a brace-wrapped object.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON object: values by name, in order.
 */
public class RecordData extends DataValue
{
  private final List<String> names = new ArrayList<>();
  private final List<DataValue> values = new ArrayList<>();

  public void add(final String name, final DataValue value)
  {
    names.add(name);
    values.add(value);
  }

  public DataValue getValue(final int i)
  {
    return values.get(i);
  }

  /**
   * The value of a member; null when there is no such member.
   */
  public DataValue get(final String name)
  {
    // indexOf finds the first match, so with a duplicate name the member added earlier is the one
    // returned.
    final int i = names.indexOf(name);

    return i < 0 ? null : values.get(i);
  }

  @Override
  public DataType getType()
  {
    return DataType.Record;
  }

  @Override
  public StringBuilder appendTo(final StringBuilder buf, final boolean bare)
  {
    buf.append('{');

    // Each member is written as its name through quote, a colon and its value, with commas between
    // members; a record with no members gives {}.
    for (int i = 0; i < values.size(); i++)
      values.get(i).appendTo(quote(buf.append(i == 0 ? "" : ","), names.get(i)).append(':'), false);

    return buf.append('}');
  }
}
