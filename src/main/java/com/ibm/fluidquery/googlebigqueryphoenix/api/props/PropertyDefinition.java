/*
 * One registered property, read directly by PropertySet.apply through its package-private fields.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

/**
 * One registered property: its name, default, optional integer bounds and handler.
 */
public class PropertyDefinition
{
  private final String name;
  final Object defaultValue;
  /**
   * PropertyRegistry sets min and max both or neither; apply checks bounds only when min is
   * non-null.
   */
  final Integer min;
  final Integer max;
  final PropertyHandler handler;

  PropertyDefinition(final String name, final Object defaultValue, final Integer min,
      final Integer max, final PropertyHandler handler)
  {
    this.name = name;
    this.defaultValue = defaultValue;
    this.min = min;
    this.max = max;
    this.handler = handler;
  }

  public String getName()
  {
    return name;
  }
}
