/*
 * Tests MetadataStatement on a GoogleBigQuerySession connected through StandIn, which is built in
 * the temporary folder from the statements in start. The first test sends META calls for catalogs,
 * schemas, table types, tables, columns, type info and keys, and checks that a factory whose
 * getCatalogs throws gives error 201. The second test scans sales.orders through a table request
 * at a fetch size of 2. It runs the scan in consumer batches, then canceled, then through ScanPlan
 * with an order, a row range and a column choice.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Range;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.ConnectionFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.TableDefinition;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.Order;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowBuffer;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.navigator.RowCursor;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultMetaData;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.BigQueryStatement;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.StandIn;

import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataStatementTest
{
  @TempDir
  Path dir;
  StandIn standIn;
  GoogleBigQuerySession connection;
  Session session;

  @BeforeEach
  void start() throws Exception
  {
    // The view big holds ids 4 and 5, and orders rows 2, 4 and 5 have empty tags. These rows
    // decide the names, counts and values checked below.
    standIn = new StandIn(dir, "CREATE SCHEMA sales; CREATE SCHEMA hr;"
        + "CREATE TABLE sales.orders (id INT64 NOT NULL, item STRING, tags ARRAY<STRING>);"
        + "INSERT INTO sales.orders VALUES (1, 'a', ['x']), (2, 'b', []), (3, 'c', ['y', 'z']), (4, 'd', []), (5, 'e', []);"
        + "CREATE VIEW sales.big AS SELECT id FROM sales.orders WHERE id > 3;"
        + "CREATE TABLE hr.staff (name STRING)");
    // A fetch size of 2 makes each scan page through several responses, and jsonFormat json gives
    // the tags column the JSON formatter.
    connection = standIn.connect(standIn.props("wsfetchsize", "2", "jsonFormat", "json"), new ConnectionProperties());
    session = new Session(standIn.driver, connection, standIn.context);
  }

  @AfterEach
  void stop() throws Exception
  {
    standIn.close();
  }

  private ResultSet call(ConnectionFactory factory, String call)
  {
    // Each call is one META string made of the prefix, the call name and its arguments joined by
    // '|'. A null argument puts no limit on that name, as the COLUMNS call with only a column
    // pattern shows.
    return new MetadataStatement(null, "META|GoogleBigQuery|demo|" + call, factory).executeMetadata();
  }

  private List<String> column(ResultSet rs, int i)
  {
    List<String> values = new ArrayList<>();
    // String.valueOf writes a null cell as "null", so every cell can be compared as text.
    for (int r = 0; r < rs.rows.size(); r++)
      values.add(String.valueOf(rs.rows.get(r)[i]));
    return values;
  }

  @Test
  void metadataCallsAnswerFromTheCatalog()
  {
    assertEquals(List.of("GoogleBigQuery"), column(call(connection, "CATALOGS"), 0));
    // Schema names carry the demo prefix, and the pattern demo% matches both, with hr listed
    // before sales.
    assertEquals(List.of("demo.hr", "demo.sales"), column(call(connection, "SCHEMAS|null|demo%"), 0));
    assertEquals(List.of("TABLE", "VIEW"), column(call(connection, "TABLETYPES"), 0));

    ResultSet tables = call(connection, "TABLES|null|demo.sales|%|[TABLE,VIEW]");
    // Tables are listed by name, so the view big comes before orders and the type column reads
    // VIEW, then TABLE.
    assertEquals(List.of("big", "orders"), column(tables, 2));
    assertEquals(List.of("VIEW", "TABLE"), column(tables, 3));
    // Only TABLE is asked for, so the view big is left out and nothing is returned.
    assertEquals(List.of(), column(call(connection, "TABLES|null|null|big|[TABLE]"), 2));

    ResultSet columns = call(connection, "COLUMNS|null|demo.sales|orders|null");
    assertEquals(List.of("id", "item", "tags"), column(columns, 3));
    // Row 0 is id. Cells 4, 5, 10, 16 and 17 hold JDBC type BIGINT, type name INT64, nullable 0
    // from NOT NULL, position 1 and "NO".
    assertArrayEquals(new Object[] {Types.BIGINT, "INT64", 0, 1, "NO"},
        new Object[] {columns.rows.get(0)[4], columns.rows.get(0)[5], columns.rows.get(0)[10], columns.rows.get(0)[16], columns.rows.get(0)[17]});
    // The pattern it_m matches item because '_' stands for any single character, as in SQL LIKE.
    assertEquals(List.of("item"), column(call(connection, "COLUMNS|null|null|null|it_m"), 3));

    ResultSet types = call(connection, "TYPEINFO");
    // Row 6 of the type info is DATE, whose literal prefix is the keyword followed by a quote.
    assertEquals("DATE", types.rows.get(6)[0]);
    assertEquals("DATE '", types.rows.get(6)[3]);
    assertEquals(Types.BIGINT, types.rows.get(0)[1]);

    ResultSet keys = call(connection, "PRIMARYKEYS|null|demo.sales|orders");
    assertEquals(0, keys.rows.size());
    // No keys exist, yet the result still has the primary key columns, with PK_NAME sixth.
    assertEquals("PK_NAME", keys.metaData.columnNames[5]);
    assertEquals(14, call(connection, "CROSSREFERENCE|null|a|b|null|c|d").metaData.columnNames.length);
    // An unknown call name gives null, not an error.
    assertNull(call(connection, "UNKNOWN"));

    ConnectionFactory failing = new FailingFactory(connection);
    // The SQLException from getCatalogs reaches the caller as a DriverException numbered 201.
    assertEquals(201, assertThrows(DriverException.class, () -> call(failing, "CATALOGS")).getErrorNumber());
  }

  @Test
  void scansACatalogTableInBatches() throws Exception
  {
    BigQueryStatement request = connection.getTableRequest("demo.sales", "orders");
    TableDefinition orders = request.getTableDefinition();
    MetadataStatement scan = new MetadataStatement(request, "META|GoogleBigQuery|demo|SCAN", connection);
    assertArrayEquals(new String[] {"id", "item", "tags"}, scan.getMetaData().columnNames);

    List<Integer> batches = new ArrayList<>();
    ExecutionContext c = session.newContext();
    c.execution.rowConsumer = new RowConsumer()
    {
      public void open(ResultMetaData metaData) { }
      public void accept(RowBuffer rows) { batches.add(rows.size()); }
    };
    // With batches of 3 over 5 rows, one full batch goes to the consumer and the last 2 rows stay
    // in the result, as the asserts below check.
    c.execution.rowConsumer.batchSize = 3;
    standIn.stub.setPendingPolls(2);

    ResultSet rs = scan.execute(c);
    assertEquals(List.of(3), batches);
    assertEquals(5, c.execution.rowCount);
    assertEquals(2, rs.rows.size());
    // The last row has id 5 as a long and its empty tags array as JSON text.
    assertArrayEquals(new Object[] {5L, "e", "[]"}, rs.rows.get(1));

    // With the consumer canceled, the result keeps no rows, and the count stops at 3, one batch,
    // although the table now holds 8 rows.
    c.execution.rowConsumer.canceled = true;
    c.execution.rowCount = 0;
    standIn.stub.execute("INSERT INTO sales.orders VALUES (6, 'f', []), (7, 'g', []), (8, 'h', [])");
    assertEquals(0, scan.execute(c).rows.size());
    assertEquals(3, c.execution.rowCount);

    // Sorted on id descending over ids 8 to 1, Range(2, 1) skips one row and takes two, giving 7
    // and 6. The first number is the row limit and the second the rows skipped.
    ScanPlan plan = new ScanPlan(orders, new Order(orders.getColumns().get(0), true), new Range(2, 1), null,
        new ParameterFactory.ParameterFactoryContext(c));
    RowCursor cursor = plan.open(connection, request);
    List<Object> ids = new ArrayList<>();
    while (cursor.next())
      ids.add(cursor.getRow()[0]);
    cursor.close();
    assertEquals(List.of(7L, 6L), ids);

    plan = new ScanPlan(orders, new Order(orders.getColumns().get(0), false), new Range(1, 2), null,
        new ParameterFactory.ParameterFactoryContext(c));
    // Only the third column, tags, is selected, so each row holds one cell. Range(1, 2) in
    // ascending order skips ids 1 and 2 and returns id 3.
    plan.setSelectedColumns(new boolean[] {false, false, true});
    cursor = plan.open(connection, request);
    cursor.next();
    assertArrayEquals(new Object[] {"[\"y\",\"z\"]"}, cursor.getRow());
    cursor.close();

    // a limit of zero is no limit: every row, in pages of wsfetchsize
    plan = new ScanPlan(orders, null, new Range(0, 0), null, new ParameterFactory.ParameterFactoryContext(c));
    cursor = plan.open(connection, request);
    ids.clear();
    while (cursor.next())
      ids.add(cursor.getRow()[0]);
    cursor.close();
    // Eight rows at 2 per page take four pages, and all eight arrive.
    assertEquals(8, ids.size());
  }

  /** A factory whose catalog call fails, for the error it gives. */
  private static final class FailingFactory extends ConnectionFactory
  {
    private final GoogleBigQuerySession real;

    FailingFactory(GoogleBigQuerySession real)
    {
      this.real = real;
      // Shares the real session's context, so MetadataStatement finds the same session through
      // this factory.
      setContext(real.getContext());
    }

    /**
     * Only getCatalogs fails, and every other call is passed to the real session.
     */
    @Override public ResultSet getCatalogs() throws SQLException { throw new SQLException("catalog unavailable"); }
    @Override public CachedResult compile(ExecutionContext context, String sql) { return real.compile(context, sql); }
    @Override public StreamingResultReader openReader(QueryNode root, Request request) { return real.openReader(root, request); }
    @Override public Tracer getTracer() { return real.getTracer(); }
    @Override public ConnectionProperties getUrlProperties() { return real.getUrlProperties(); }
    @Override public ConnectionProperties getProperties() { return real.getProperties(); }
    @Override public ApiResponse execute(HttpRequestBase request, RequestKind kind, String[] headers,
        ResponseFormat format, String action) { return real.execute(request, kind, headers, format, action); }
  }
}
