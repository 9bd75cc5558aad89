package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

/**
 * The SQL dialects of a statement, compared by identity.
 */
public final class SqlDialect
{
  public static final String GoogleBigQueryStandard = "GoogleBigQueryStandard";
  public static final String GoogleBigQueryLegacy = "GoogleBigQueryLegacy";

  private SqlDialect()
  {
  }
}
