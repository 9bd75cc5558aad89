package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * The table a query reads; a child query's source also has the relation (the repeated field)
 * that it unnests from its parent's table.
 */
public class Source
{
  /**
   * The field of a table that a child source unnests.
   */
  public interface Relation
  {
    FieldNode resolve(Table table, boolean create);
  }

  private final Table table;
  private final Relation relation;

  public Source(final Table table, final Relation relation)
  {
    this.table = table;
    this.relation = relation;
  }

  public Table getTable() { return table; }
  public Relation getRelation() { return relation; }
}
