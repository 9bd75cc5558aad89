/*
 * Turns native BigQuery schema nodes into SQL tables for the query layer. Table names are
 * flattened by replacing colons and dots with underscores, and flat names are turned on. addTables
 * reuses or creates one native SqlTable per schema node, adds one SqlColumn per child table, and
 * fills each column with SqlFields built from that child's fields; composite fields are first
 * turned into a UDT type by buildUdt.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnSource;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * BigQuery native table names are formatted long objects in
 * "schema:table.name" form, which contain special characters.
 *
 */
public class NativeSchemaBuilder extends SchemaBuilder
{
   @Override
   protected String toTableName(SchemaNode table)
   {
      // Both separators become underscores, so "proj:ds.t" becomes "proj_ds_t".
      return (table.getName()).
         replaceAll("[:.]", "_");
   }

   @Override
   protected boolean useFlatNames()
   {
      return true;
   }

   @Override
   protected void addTables(Connection conn, SchemaNode wildTable,
         List<SqlTable> tableList)
   {
      // Long names are used only when the "syntax" property is 0.
      boolean longNames = conn.getProperties().getInt(
            "syntax").intValue() == 0;

      SqlTable table = null;
      // Reuses a table already in the list whose name equals the schema node's name, so fields are
      // attached to it instead of to a duplicate.
      for (SqlTable table_:tableList) {
         if (table_.getName().equals(wildTable.getName())) {
            table = table_;
            break;
         }
      }

      if (table == null) {
         table = new SqlTable(catalog, wildTable, false);
         table.setNative(true);

         // Handle Google name format
         String name = wildTable.getName();
         // With long names, "proj:ds" is shown as "proj.ds".
         if (longNames) name = name.replace(':','.');
         table.setName(name);
         tableList.add(table);
      }

      // Parse list of table fields
      ArrayList<SqlColumn> columns = new ArrayList<>(wildTable.getTableCount());

      for (Table column:wildTable.getChildren()) {

         SqlColumn gcolumn = new SqlColumn(column.getName(),table,column,
                 ColumnSource.NATIVE);
         columns.add(gcolumn);

         // Add top field with UDT check
         ArrayList<SqlField> gfields = new ArrayList<>(column.getChildCount());

         for (FieldNode field:column.getChildren()) {

            SqlField gfield;
            // Composite fields get a UDT type from buildUdt; any other field must itself be a
            // SqlType, or the cast below fails. gfields.size() gives the ordinals 0, 1, 2 in child
            // order.
            if (field.isComposite()) {
               SqlType udt = buildUdt(conn, (FieldContainer) field);
               gfield = new SqlField(
                  field.getName(), gcolumn, udt,
                  gfields.size(), null);

            } else {
               gfield = new SqlField(
                  field.getName(), gcolumn,
                  (SqlType)field, gfields.size(), null);
            }

            gfields.add(gfield);
         }

         gcolumn.setFields(gfields);

      }
      // add columns list to the table
      table.setColumns(columns);
   }
}
