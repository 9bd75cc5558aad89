/*
 * Checks that preparing the same SQL twice shares one compile until a schema change. Compiles are
 * counted through the session logger, which writes a "Prepare Call" message at FINE for each dry
 * run. After DDL, each statement is compiled again on its next use. A result request that is
 * released but still current must come back unchanged from refresh.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.GoogleBigQuerySession;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.StandIn;

import java.nio.file.Path;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatementCacheTest
{
  @TempDir
  Path dir;
  /**
   * A field rather than a local, so that the anonymous handler can add to it.
   */
  int compiles;

  @Test
  void preparedStatementsShareOneCompileUntilTheSchemaChanges() throws Throwable
  {
    // every compile prepares the statement with a dry run, which the connection logs
    Logger log = Logger.getLogger(GoogleBigQuerySession.class.getName());
    Handler counter = new Handler()
    {
      @Override public void publish(LogRecord r) { compiles += r.getMessage().contains("Prepare Call") ? 1 : 0; }
      @Override public void flush() { }
      @Override public void close() { }
    };
    // FINE lets the prepare messages reach the handler; the finally block sets the level back to
    // null so that the logger inherits its parent's level again.
    log.setLevel(Level.FINE);
    log.addHandler(counter);
    try (StandIn standIn = new StandIn(dir, "CREATE SCHEMA sales; CREATE TABLE sales.t (x INT64);"
        + "INSERT INTO sales.t VALUES (1), (2), (3)"))
    {
      Session s = standIn.session("dataset", "sales");
      String sql = "SELECT x FROM t WHERE x >= ?";
      Session.Prepared a = s.prepare(sql);
      Session.Prepared b = s.prepare(sql);
      // The table holds 1, 2 and 3, so x >= 1 gives 3 rows, x >= 3 gives 1 and x >= 2 gives 2, all
      // on one compile.
      assertEquals(3, a.execute(1L).rows.size());
      assertEquals(1, b.execute(3L).rows.size());
      assertEquals(2, a.execute(2L).rows.size());
      assertEquals(1, compiles);

      // The DDL is itself prepared, which raises the count to 2; b then compiles once more and a
      // reuses that compile.
      s.execute("CREATE TABLE sales.u (y INT64)");
      assertEquals(2, compiles);
      assertEquals(2, b.execute(2L).rows.size());
      assertEquals(3, a.execute(1L).rows.size());
      assertEquals(3, compiles);

      // b still runs after a closes; once both are closed, preparing the SQL again compiles
      // afresh.
      a.close();
      b.execute(1L);
      b.close();
      assertEquals(3, compiles);
      s.prepare(sql).close();
      assertEquals(4, compiles);

      // a statement no longer cached but compiled since the last schema change is still good
      CachedResult held = s.cache.acquire(s.newContext(), ResultSet.request(sql, 0));
      s.cache.release(held.getId());
      assertSame(held, s.cache.refresh(s.newContext(), held));
    }
    finally
    {
      // Removing the handler keeps later tests from adding to this test's count.
      log.removeHandler(counter);
      log.setLevel(null);
    }
  }
}
