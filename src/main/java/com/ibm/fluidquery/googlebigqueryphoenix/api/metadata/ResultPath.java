package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.ListData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RecordData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RowData;

/**
 * Where a value stands in a row as read, as '/'-separated steps: a name (first step) is a member
 * of the row, "U" plus a name a member of a record, "L" plus a number the element at that
 * 1-based position of a list, a bare "L" the list itself, and "*" or "P" the value reached. For
 * example "f/L2/Uv/*" is the value v of the second cell of the row's list f.
 */
public final class ResultPath
{
  private final String text;

  private ResultPath(final String text)
  {
    this.text = text;
  }

  public static ResultPath of(final CharSequence text)
  {
    return new ResultPath(text.toString());
  }

  public String getText()
  {
    return text;
  }

  /**
   * The value at this path in a row; SQL NULL when a step meets a null or a missing member.
   */
  public DataValue evaluate(final RowData row)
  {
    final String[] steps = text.split("/");
    DataValue v = null;

    for (int i = 0; i < row.size() && v == null; i++)
      if (row.getValue(i) instanceof RecordData)
        v = ((RecordData)row.getValue(i)).get(steps[0]);

    for (int i = 1; i < steps.length && v != null && v != DataValue.NULL; i++)
    {
      final String s = steps[i];

      if (s.startsWith("U"))
        v = (v instanceof RecordData) ? ((RecordData)v).get(s.substring(1)) : null;
      else if (s.startsWith("L") && s.length() > 1)
      {
        final int n = Integer.parseInt(s.substring(1));
        v = (v instanceof ListData && n <= ((ListData)v).size()) ? ((ListData)v).get(n - 1) : null;
      }
    }

    return v == null ? DataValue.NULL : v;
  }
}
