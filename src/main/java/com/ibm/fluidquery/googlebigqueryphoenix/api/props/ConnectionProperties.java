package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import java.util.Map;
import java.util.TreeMap;

/**
 * Property values by name, names compared without case. Values are kept as given and read in the
 * type asked for, so "500" reads as the number 500.
 */
public class ConnectionProperties
{
  private final Map<String,Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public void set(final String name, final Object value)
  {
    if (value == null)
      values.remove(name);
    else
      values.put(name, value);
  }

  public String getString(final String name)
  {
    final Object value = values.get(name);

    return value == null ? null : value.toString();
  }

  public Integer getInt(final String name)
  {
    final Object value = values.get(name);

    if (value == null || value instanceof Integer)
      return (Integer)value;

    return value instanceof Number ? ((Number)value).intValue()
                                   : Integer.valueOf(value.toString().trim());
  }
}
