package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of a property set, in registration order. The three flags of register are taken
 * as callers pass them; no rule of this driver reads them.
 */
public class PropertyRegistry
{
  final List<PropertyDefinition> definitions = new ArrayList<>();

  public void register(final String name, final boolean visible, final boolean persistent,
      final boolean local, final Object defaultValue, final PropertyHandler handler)
  {
    definitions.add(new PropertyDefinition(name, defaultValue, null, null, handler));
  }

  public void register(final String name, final boolean visible, final boolean persistent,
      final boolean local, final Integer defaultValue, final int min, final int max,
      final PropertyHandler handler)
  {
    definitions.add(new PropertyDefinition(name, defaultValue, min, max, handler));
  }
}
