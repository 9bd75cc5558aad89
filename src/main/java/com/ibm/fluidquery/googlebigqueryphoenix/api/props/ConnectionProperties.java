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

  public Long getLong(final String name)
  {
    final Object value = values.get(name);

    if (value == null || value instanceof Long)
      return (Long)value;

    return value instanceof Number ? ((Number)value).longValue() : Long.valueOf(value.toString().trim());
  }

  /**
   * True only for a true value or the text "true" in any case; a missing value is false.
   */
  public boolean getBoolean(final String name)
  {
    return Boolean.TRUE.equals(getOptionalBoolean(name));
  }

  /**
   * Null when the property is not set.
   */
  public Boolean getOptionalBoolean(final String name)
  {
    final Object value = values.get(name);

    return value == null ? null : Boolean.valueOf(value.toString().trim());
  }
}
