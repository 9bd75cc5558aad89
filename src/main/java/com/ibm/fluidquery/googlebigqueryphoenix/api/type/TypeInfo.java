package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Identity of a type family, such as a driver's types.
 */
public interface TypeInfo<T>
{
  /**
   * The factory of the family's types.
   */
  TypeFactory getTypeFactory();
}
