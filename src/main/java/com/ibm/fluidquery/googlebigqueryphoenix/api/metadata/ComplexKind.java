package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Kinds of complex field: a LIST of one element field, or a UDT (record) of named fields.
 */
public enum ComplexKind
{
  LIST, UDT
}
