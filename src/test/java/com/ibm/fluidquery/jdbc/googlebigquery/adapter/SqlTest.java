package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.api.DriverException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Session;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlWarningCode;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlTest
{
  @TempDir
  Path dir;
  StandIn standIn;

  @BeforeEach
  void start() throws Exception
  {
    standIn = new StandIn(dir, "CREATE SCHEMA sales");
  }

  @AfterEach
  void stop() throws Exception
  {
    standIn.close();
  }

  private int error(Session s, String sql)
  {
    return assertThrows(DriverException.class, () -> s.execute(sql)).getErrorNumber();
  }

  @Test
  void runsAQueryWithParametersPageByPage()
  {
    Session s = standIn.session("dataset", "sales", "wsfetchsize", "2");
    s.execute("CREATE TABLE sales.items (id INT64, name STRING, price FLOAT64, cost NUMERIC, ok BOOL, d DATE,"
        + " t TIME, dt DATETIME, ts TIMESTAMP, data BYTES)");
    Timestamp moment = Timestamp.valueOf("2024-01-02 03:04:05.5");
    for (long i = 1; i <= 5; i++)
      s.execute("INSERT INTO sales.items (id, name, price, cost, ok, d, t, dt, ts, data)"
          + " VALUES (?, ?, 1.5, 2.25, true, ?, TIME '10:11:12', DATETIME '2024-01-02 03:04:05', ?, ?)",
          i, "item" + i, LocalDate.of(2024, 1, (int) i), moment, new byte[] {1, (byte) i});

    String query = "SELECT * FROM items WHERE id > ? ORDER BY id";
    ResultSet rs = s.execute(query, 1L);
    assertEquals(List.of("id", "name", "price", "cost", "ok", "d", "t", "dt", "ts", "data"), List.of(rs.metaData.columnNames));
    assertEquals(4, rs.rows.size());
    Object[] row = rs.rows.get(0);
    assertEquals(2L, row[0]);
    assertEquals("item2", row[1]);
    assertEquals(1.5, row[2]);
    assertEquals(0, new BigDecimal("2.25").compareTo((BigDecimal) row[3]));
    assertEquals(Boolean.TRUE, row[4]);
    assertEquals(LocalDate.of(2024, 1, 2), row[5]);
    assertEquals("10:11:12", row[6].toString());
    assertEquals("2024-01-02 03:04:05", ((TimestampValue) row[7]).format());
    assertEquals(moment.getTime() / 1000, ((TimestampValue) row[8]).getSeconds());
    assertEquals(500000000, ((TimestampValue) row[8]).getNanos());
    assertArrayEquals(new byte[] {1, 2}, (byte[]) row[9]);
    assertEquals(5L, rs.rows.get(3)[0]);

    // later pages by start index instead of page token
    ResultSet random = standIn.session("dataset", "sales", "wsfetchsize", "3", "readahead", "2").execute(query, 2L);
    assertEquals(3, random.rows.size());
    assertEquals(5L, random.rows.get(2)[0]);
  }

  @Test
  void changesDataWithUpdateCounts()
  {
    GoogleBigQuerySession c = standIn.connect(standIn.props(), new ConnectionProperties());
    Session s = new Session(standIn.driver, c, standIn.context);
    s.execute("CREATE TABLE sales.n (x INT64)");
    assertEquals(3, s.execute("INSERT INTO sales.n VALUES (1), (2), (3)").getUpdateCount());

    ResultSet none = s.execute("UPDATE sales.n SET x = 0 WHERE x > 9");
    assertSame(ResultSet.EMPTY, none);
    assertEquals(List.of(SqlWarningCode.NO_DATA), c.getWarnings());

    assertSame(ResultSet.ONE_ROW, s.execute("DELETE FROM sales.n WHERE x = 1"));
    assertEquals(List.of(), c.getWarnings());
    assertEquals(2, s.execute("SELECT x FROM sales.n").rows.size());
  }

  @Test
  void recordAndRepeatedColumnsAreFormattedByJsonFormat() throws Exception
  {
    standIn.stub.execute("CREATE TABLE sales.people (id INT64, who STRUCT<name STRING, age INT64, chip BYTES>, tags ARRAY<STRING>);"
        + "INSERT INTO sales.people VALUES (1, STRUCT('Ann \"A\"', 30, b'key'), ['a', 'b']), (2, STRUCT('Bo \"B\"', 40, NULL), ['c'])");
    String query = "SELECT who, tags FROM sales.people WHERE id = ?";

    assertArrayEquals(new Object[] {"{\"f\":[{\"v\":\"Ann \\\"A\\\"\"},{\"v\":\"30\"},{\"v\":\"a2V5\"}]}", "[{\"v\":\"a\"},{\"v\":\"b\"}]"},
        standIn.session().execute(query, 1L).rows.get(0));
    assertArrayEquals(new Object[] {"{name=Ann \"A\", age=30, chip=a2V5}", "[a, b]"},
        standIn.session("jsonFormat", "string").execute(query, 1L).rows.get(0));
    // JSON text takes no BYTES value, but writes a null member
    Session json = standIn.session("jsonFormat", "json");
    Session array = standIn.session("jsonFormat", "array");
    assertEquals(10603, assertThrows(DriverException.class, () -> json.execute(query, 1L)).getErrorNumber());
    assertEquals(10603, assertThrows(DriverException.class, () -> array.execute(query, 1L)).getErrorNumber());
    assertArrayEquals(new Object[] {"{\"name\":\"Bo \\\"B\\\"\",\"age\":40,\"chip\":null}", "[\"c\"]"},
        json.execute(query, 2L).rows.get(0));
    assertArrayEquals(new Object[] {"[\"Bo \\\"B\\\"\",40,null]", "[\"c\"]"}, array.execute(query, 2L).rows.get(0));
  }

  @Test
  void serviceErrorsRetriesAndUnfinishedResults()
  {
    Session s = standIn.session("dataset", "sales");
    DriverException e = assertThrows(DriverException.class, () -> s.execute("SELECT nope FROM sales.missing"));
    assertEquals(10605, e.getErrorNumber());
    assertTrue(e.getMessage().contains("missing"), e.getMessage());

    s.execute("CREATE TABLE sales.r (x INT64)");
    standIn.stub.setRateLimited(1);
    assertEquals(0, s.execute("SELECT x FROM sales.r").rows.size());

    standIn.stub.setRateLimited(5);
    assertEquals(10605, error(s, "SELECT x + 1 AS y FROM sales.r"));

    standIn.stub.setPendingPolls(5);
    assertEquals(10604, error(s, "SELECT x + 2 AS y FROM sales.r"));
  }
}
