package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * A column of the SQL view, made from a field of a catalog table.
 */
public class SqlField
{
  private final String name;
  private final SqlType type;
  private final int position;

  /**
   * @param position zero-based ordinal in its table
   * @param remarks  the column's remarks, or null
   */
  public SqlField(final String name, final SqlColumn column, final SqlType type, final int position,
      final String remarks)
  {
    this.name = name;
    this.type = type;
    this.position = position;
  }

  public String getName() { return name; }
  public SqlType getType() { return type; }
  public int getPosition() { return position; }
}
