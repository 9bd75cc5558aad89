/*
 * A type identity whose factory is the driver's single TypeFactory; the name passed in is not
 * kept.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeInfo;

/**
 * A type identity known by its qualified name.
 */
public class ZephyrType implements TypeInfo<String>
{
  public ZephyrType(final String typeName)
  {
  }

  @Override
  public TypeFactory getTypeFactory()
  {
    // Every instance returns the same shared factory.
    return TypeFactory.INSTANCE;
  }
}
