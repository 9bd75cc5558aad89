package com.ibm.fluidquery.googlebigqueryphoenix.sql;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.result.ResultSet;
import com.ibm.fluidquery.jdbc.googlebigquery.adapter.StandIn;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatementCacheTest
{
  @TempDir
  Path dir;

  @Test
  void compilesOnceUntilTheSchemaChangesAndForgetsReleasedStatements() throws Throwable
  {
    try (StandIn standIn = new StandIn(dir, "CREATE SCHEMA sales; CREATE TABLE sales.t (x INT64)"))
    {
      Session s = standIn.session("dataset", "sales");
      ExecutionContext c = s.newContext();
      ResultSet request = ResultSet.request("SELECT x FROM t", 0);

      CachedResult first = s.cache.acquire(c, request);
      assertSame(first, s.cache.acquire(c, request));

      s.execute("CREATE TABLE sales.u (y INT64)");
      CachedResult rebuilt = s.cache.getCached(c, first.getId());
      assertNotSame(first, rebuilt);
      assertTrue(first.getMetaData().matches(rebuilt.getMetaData()));
      assertSame(rebuilt, s.cache.acquire(c, request));

      s.cache.release(first.getId());
      s.cache.release(first.getId());
      assertSame(rebuilt, s.cache.getCached(c, first.getId()));
      s.cache.release(first.getId());
      assertNull(s.cache.getCached(c, first.getId()));

      // a released statement is compiled anew under a new id
      CachedResult again = s.cache.acquire(c, request);
      assertNotSame(rebuilt, again);
      assertTrue(again.getId() > first.getId());
    }
  }
}
