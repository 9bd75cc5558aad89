package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Driver;

/**
 * Normalizes a property's value, then validates it, when a property set is applied.
 */
public interface PropertyHandler
{
  void normalize(Driver d, PropertyDefinition p, ConnectionProperties props);

  void validate(Driver d, PropertyDefinition p, ConnectionProperties props);
}
