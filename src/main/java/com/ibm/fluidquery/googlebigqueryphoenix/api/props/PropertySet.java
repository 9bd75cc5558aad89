package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;

/**
 * A named set of properties with their defaults, bounds and handlers.
 */
public class PropertySet
{
  /**
   * Error raised when an integer property lies outside its registered bounds; its arguments are
   * the set, the property and the value.
   */
  public static final int OUT_OF_RANGE = 9900;

  private final String name;
  private final PropertyRegistry registry = new PropertyRegistry();

  protected PropertySet(final String name)
  {
    this.name = name;
  }

  public PropertyRegistry getRegistry()
  {
    return registry;
  }

  /**
   * Gives every missing property its default, then has its handler normalize it, checks integer
   * bounds, and has its handler validate it.
   */
  public void apply(final Driver d, final ConnectionProperties props)
  {
    for (final PropertyDefinition p : registry.definitions)
    {
      if (props.getString(p.getName()) == null && p.defaultValue != null)
        props.set(p.getName(), p.defaultValue);

      if (p.handler != null)
        p.handler.normalize(d, p, props);

      if (p.min != null)
      {
        final Integer value = props.getInt(p.getName());

        if (value != null && (value < p.min || value > p.max))
          throw ErrorFactory.create(OUT_OF_RANGE, name, p.getName(), value);
      }

      if (p.handler != null)
        p.handler.validate(d, p, props);
    }
  }
}
