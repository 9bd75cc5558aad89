package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

class JsonResultParserTest
{
  /** Records what the parser hands over. */
  private static final class Result implements PagedQueryControl
  {
    final boolean paged;
    final int page;
    String schema, jobId, pageToken;
    long totalRows = -1, updateCount = -1;

    Result(boolean paged, int page) { this.paged = paged; this.page = page; }

    public boolean isPaged() { return paged; }
    public void setSchemaJson(String schemaJson) { schema = schemaJson; }
    public int getPageNumber() { return page; }
    public void setJobId(String id) { jobId = id; }
    public void setPageToken(String token) { pageToken = token; }
    public void setTotalRows(long total) { totalRows = total; }
    public void setUpdateCount(long count) { updateCount = count; }
  }

  private static final String QUERY = "{\"kind\":\"k\",\n \"jobReference\": {\"projectId\":\"p\",\"jobId\":\"job_1\"},"
      + "\"jobComplete\":true,\"totalRows\":\"3\",\"pageToken\":\"tok2\","
      + "\"schema\":{\"fields\":[ {\"name\":\"a\",\"type\":\"STRING\",\"mode\":\"NULLABLE\"} ]},"
      + "\"rows\": [{\"f\":[{\"v\":\"x\"}]}]}";

  @Test
  void readsJobTotalTokenAndSchemaThenStopsAtTheRows() throws Exception
  {
    Result res = new Result(false, -1);
    BufferedReader reader = new BufferedReader(new StringReader(QUERY));

    int[] pos = new JsonResultParser().parseResponse(res, reader, false);

    assertEquals('[', pos[3]);
    assertEquals(1, pos[0]);
    assertEquals("{\"f\":[{\"v\":\"x\"}]}]}", reader.readLine());
    assertEquals("job_1", res.jobId);
    assertEquals(3, res.totalRows);
    assertEquals("tok2", res.pageToken);
    assertEquals("[{\"name\":\"a\",\"type\":\"STRING\",\"mode\":\"NULLABLE\"}]", res.schema);
  }

  @Test
  void laterPagesReadOnlyTheirPageToken() throws Exception
  {
    Result res = new Result(true, 2);

    new JsonResultParser().parseResponse(res, new BufferedReader(new StringReader(QUERY)), false);

    assertEquals("tok2", res.pageToken);
    assertNull(res.jobId);
    assertEquals(-1, res.totalRows);
    assertNull(res.schema);
  }

  @Test
  void dmlCountAndUnfinishedJobs() throws Exception
  {
    Result dml = new Result(false, -1);
    int[] pos = new JsonResultParser().parseResponse(dml, new BufferedReader(new StringReader(
        "{\"jobReference\":{\"jobId\":\"j\"},\"jobComplete\":true,\"numDmlAffectedRows\":\"12\"}")), true);
    assertEquals(12, dml.updateCount);
    assertEquals('"', pos[3]);

    Result first = new Result(true, 1);
    assertNull(new JsonResultParser().parseResponse(first, new BufferedReader(new StringReader(
        "{\"jobReference\":{\"jobId\":\"j2\"},\"jobComplete\":false}")), false));
    assertEquals("j2", first.jobId);

    int[] end = new JsonResultParser().parseResponse(new Result(false, -1),
        new BufferedReader(new StringReader("{\"totalRows\":\"0\"}")), false);
    assertArrayEquals(new int[] {0, 17, 18, -1}, end);
  }
}
