/*
 * Loads the catalog of a database seeded with two datasets, then checks the resulting tree of
 * schemas, tables and fields. It also checks the SQL view built from that catalog. A second test
 * shows how the schemaset property limits which datasets are loaded, and that its project part is
 * never sent as an empty or wildcard project. Each test gets a fresh instance from start and
 * closes it in stop.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.NativeField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SchemaNode;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.SqlTable;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Table;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogTest
{
  @TempDir
  Path dir;
  StandIn standIn;

  @BeforeEach
  void start() throws Exception
  {
    // sales holds a table with scalar, geography, record and array columns plus a view; hr holds
    // one table, so the filter tests have two datasets to choose between.
    standIn = new StandIn(dir, "CREATE SCHEMA sales", "CREATE SCHEMA hr",
        "CREATE TABLE sales.orders (id INT64 NOT NULL, note STRING, place GEOGRAPHY,"
            + " customer STRUCT<name STRING, city STRING>, tags ARRAY<STRING>)",
        "COMMENT ON TABLE sales.orders IS 'All orders'",
        "CREATE VIEW sales.big AS SELECT id FROM sales.orders WHERE id > 10",
        "CREATE TABLE hr.staff (name STRING)");
  }

  @AfterEach
  void stop() throws Exception
  {
    standIn.close();
  }

  /**
   * local takes names and values in turn, so its length must be even. The connection is loaded
   * into the shared context, and the loaded schemas are read back from it.
   */
  private List<SchemaNode> load(ConnectionProperties props, String... local)
  {
    ConnectionProperties localProps = new ConnectionProperties();
    for (int i = 0; i < local.length; i += 2)
      localProps.set(local[i], local[i + 1]);
    standIn.context.load(standIn.driver, standIn.connect(props, localProps));
    return standIn.context.getCatalogRef().get().getSchemas();
  }

  private static List<String> names(List<SchemaNode> schemas)
  {
    return schemas.stream().map(SchemaNode::getName).collect(Collectors.toList());
  }

  @Test
  void loadsTheCatalogAndBuildsItsSqlView()
  {
    List<SchemaNode> schemas = load(standIn.props("dataset", "sales"), "varcharlength", "100");

    // The first entry is "GOOGLEBIGQUERY"; datasets follow as project:dataset, with hr before
    // sales.
    assertEquals(List.of("GOOGLEBIGQUERY", "demo:hr", "demo:sales"), names(schemas));

    // Index 2 is demo:sales; inside it the view big is at 0 and orders at 1.
    Table orders = schemas.get(2).getChildren().get(1);
    assertEquals("orders", orders.getName());
    assertEquals(TableType.TABLE, orders.getType());
    assertEquals("All orders", orders.getRemarks());
    assertEquals(TableType.VIEW, schemas.get(2).getChildren().get(0).getType());

    NativeField id = (NativeField) orders.getChild(0);
    assertEquals("INT64", id.getTypeName());
    assertFalse(id.isNullable());
    // varcharlength 100 sets the length of the STRING column, and also that of the GEOGRAPHY
    // column.
    assertEquals(100, ((NativeField) orders.getChild(1)).getLength());
    assertEquals("GEOGRAPHY", ((NativeField) orders.getChild(2)).getTypeName());
    assertEquals(100, ((NativeField) orders.getChild(2)).getLength());
    ComplexField customer = (ComplexField) orders.getChild(3);
    // A STRUCT column becomes a UDT whose definition is written as RECORD(...).
    assertEquals(ComplexKind.UDT, customer.kind);
    assertEquals("city", customer.getChild(1).getName());
    assertEquals("RECORD(name STRING,city STRING)", customer.getDefinition());
    // An ARRAY column becomes a LIST with one anonymous child for its element.
    ComplexField tags = (ComplexField) orders.getChild(4);
    assertEquals(ComplexKind.LIST, tags.kind);
    assertTrue(tags.getChild(0).isAnonymous());
    assertEquals("ARRAY[STRING]", tags.getDefinition());

    // Under standard syntax the view joins project and dataset with '.'; after reloading with
    // legacy syntax the view uses ':'.
    List<SqlTable> view = standIn.context.getView();
    assertEquals("demo.sales", view.get(2).getName());
    SqlColumn sqlOrders = view.get(2).getColumns().get(1);
    assertEquals("orders", sqlOrders.getName());
    assertEquals("INT64", sqlOrders.getFields().get(0).getType().getTypeName());
    // A record column's type is named from project, dataset, table and column joined with
    // underscores.
    assertEquals("demo_sales_orders_customer", sqlOrders.getFields().get(3).getType().getTypeName());

    load(standIn.props("syntax", "legacy"));
    assertEquals("demo:sales", standIn.context.getView().get(2).getName());
  }

  @Test
  void theSchemaSetFiltersDatasets()
  {
    // the connection logs every request's address
    List<String> requests = new ArrayList<>();
    Logger log = Logger.getLogger(GoogleBigQuerySession.class.getName());
    Handler recorder = new Handler()
    {
      @Override public void publish(LogRecord r) { requests.add(r.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    };
    // FINER lets the request addresses reach the recorder.
    log.setLevel(Level.FINER);
    log.addHandler(recorder);
    try
    {
      // " : sales" has a space and an empty project part, yet it still matches only sales; "*"
      // matches every dataset.
      assertEquals(List.of("GOOGLEBIGQUERY", "demo:sales"), names(load(standIn.props(), "schemaset", " : sales")));
      assertEquals(List.of("GOOGLEBIGQUERY", "demo:hr", "demo:sales"), names(load(standIn.props(), "schemaset", "*")));
    }
    finally
    {
      log.removeHandler(recorder);
      log.setLevel(null);
    }
    // a wildcard or an empty project part names no project to list datasets of
    assertEquals(List.of(), requests.stream().filter(m -> m.contains("/projects//") || m.contains("/projects/*/"))
        .collect(Collectors.toList()));
    assertEquals(List.of("GOOGLEBIGQUERY", "demo:hr"), names(load(standIn.props(), "schemaset", "demo:hr")));
    // "other" matches no dataset, which leaves only "GOOGLEBIGQUERY".
    assertEquals(List.of("GOOGLEBIGQUERY"), names(load(standIn.props(), "schemaset", "other")));
    // With schemaview set to 1, the same empty match fails with error 10600 instead.
    assertEquals(10600, assertThrows(DriverException.class,
        () -> load(standIn.props("schemaview", "1"), "schemaset", "other")).getErrorNumber());
  }
}
