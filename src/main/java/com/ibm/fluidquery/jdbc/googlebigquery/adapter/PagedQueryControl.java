/*
 * Lets response handling pass the job id, page token, row and update counts and schema to a reader
 * that fetches results page by page.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

/**
 * An interface providing access to paging control methods.
 */
public interface PagedQueryControl
{
   public boolean isPaged();
   public void setSchemaJson(String schemaJson);
   public int getPageNumber();
   public void setJobId(String jobId);
   public void setPageToken(String pageToken);
   public void setTotalRows(long total);
   public void setUpdateCount(long updateCount);

}
