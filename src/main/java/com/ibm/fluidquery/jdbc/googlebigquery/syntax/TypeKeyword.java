package com.ibm.fluidquery.jdbc.googlebigquery.syntax;

/**
 * Type keywords of BigQuery's SQL, as they are written.
 */
public enum TypeKeyword
{
  DATE;

  public String text()
  {
    return name();
  }
}
