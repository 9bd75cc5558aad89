package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractCatalog;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the SQL view of a loaded catalog, schema by schema.
 */
public abstract class SchemaBuilder implements QueryFactory
{
  /** The catalog being built, set by build. */
  protected AbstractCatalog catalog;

  /**
   * A flat SQL identifier for a catalog schema, used in the names of its record types.
   */
  protected abstract String toTableName(SchemaNode table);

  /**
   * Whether record types get flat names (schema, table and field joined by '_') rather than
   * their field's name.
   */
  protected abstract boolean useFlatNames();

  protected abstract void addTables(Connection conn, SchemaNode schema, List<SqlTable> tableList);

  @Override
  public List<SqlTable> build(final Connection conn, final MetadataProvider provider)
  {
    catalog = (AbstractCatalog)provider;

    final List<SqlTable> tables = new ArrayList<>();

    for (final SchemaNode schema : catalog.getSchemas())
      addTables(conn, schema, tables);

    return tables;
  }

  /**
   * The struct type of a record field.
   */
  protected SqlType buildUdt(final Connection conn, final FieldContainer field)
  {
    final FieldNode record = (FieldNode)field;
    String name = record.getName();

    if (useFlatNames())
    {
      FieldContainer c = record.getContainer();

      while (c instanceof FieldNode)
        c = ((FieldNode)c).getContainer();

      final Table table = (Table)c;
      name = toTableName(table.getSchema()) + '_' + table.getName() + '_' + name;
    }

    return record.getFactory().createStruct(record, name);
  }
}
