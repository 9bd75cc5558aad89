package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;

/**
 * A value read from the service: a scalar, a record of named values or a list.
 */
public abstract class DataValue
{
  /** SQL NULL; its type is DataType.Null. */
  public static final DataValue NULL = new DataValue()
  {
    @Override
    public DataType getType()
    {
      return DataType.Null;
    }

    @Override
    public StringBuilder appendTo(final StringBuilder buf, final boolean bare)
    {
      return buf.append("null");
    }
  };

  public abstract DataType getType();

  /**
   * Appends the value's text: bare, or as JSON (a string quoted and escaped).
   */
  public abstract StringBuilder appendTo(StringBuilder buf, boolean bare);

  @Override
  public String toString()
  {
    return appendTo(new StringBuilder(), true).toString();
  }

  /**
   * Appends text as a JSON string.
   */
  protected static StringBuilder quote(final StringBuilder buf, final String text)
  {
    buf.append('"');

    for (final char c : text.toCharArray())
    {
      if (c == '"' || c == '\\')
        buf.append('\\').append(c);
      else if (c < ' ')
        buf.append(String.format("\\u%04x", (int)c));
      else
        buf.append(c);
    }

    return buf.append('"');
  }
}
