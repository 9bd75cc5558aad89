package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Where a column of the SQL view comes from.
 */
public enum ColumnSource
{
  NATIVE
}
