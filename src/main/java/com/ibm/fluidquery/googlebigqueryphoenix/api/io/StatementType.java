package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import java.util.Locale;

/**
 * What a statement does: query data (DQL), change data (DML) or change the schema (DDL).
 */
public enum StatementType
{
  DQL, DML, DDL;

  /**
   * The type of a statement by its first keyword: SELECT and WITH query, INSERT, UPDATE, DELETE
   * and MERGE change data, anything else is DDL.
   */
  public static StatementType of(final String sql)
  {
    final String s = sql.trim().replaceFirst("^\\(+", "").toUpperCase(Locale.ROOT);

    if (s.startsWith("SELECT") || s.startsWith("WITH"))
      return DQL;

    if (s.startsWith("INSERT") || s.startsWith("UPDATE") || s.startsWith("DELETE") || s.startsWith("MERGE"))
      return DML;

    return DDL;
  }
}
