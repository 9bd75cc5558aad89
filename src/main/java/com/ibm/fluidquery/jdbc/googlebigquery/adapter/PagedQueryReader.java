/*
 * Streams query results page by page from the BigQuery REST API. createPage builds each page
 * request: page zero submits the query as a job, and later pages fetch job results by page token
 * or by start index. readNextPage opens a page, runs JsonResultParser over it with this reader,
 * and positions the stream at the row array. nextRow then parses one row object per call and drops
 * the stream at the array's end, so the next call fetches another page. jobId, pageToken and
 * totalRows carry state between these steps.
 */
package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PageRequest;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.RowData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.io.Request;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Column;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ResultPath;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.Source;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;
import com.ibm.fluidquery.googlebigqueryphoenix.api.query.QueryNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

/**
 * An implementation of reader for paged query results.
 */
public class PagedQueryReader extends StreamingResultReader
      implements PagedQueryControl
{
   /**
    * Built on the first createPage call from the project property and reused for every later page.
    */
   private String baseUrl;
   private String jobId;
   private String pageToken;
   private long   totalRows;
   private JsonResultParser pageParser = new JsonResultParser();


   public PagedQueryReader(QueryNode query, Connection c,
         QueryRequestBuilder builder, PagedQueryReader mainReader)
   {
      super(query, c, builder);
      // Page size is fixed here from the fetch size.
      pageSize = ((QueryRequestBuilder) requestBuilder).getFetchSize();

      currentRow = -1;
      isChild = (mainReader != null);
      // A child reader is built for each child query node. Every descendant receives the top-level
      // reader as mainReader, so only a reader built with a null mainReader has isChild false.
      children = new PagedQueryReader[getQuery().getChildCount()];
      for(int i=0; i<children.length; i++)
      {
         children[i] = new PagedQueryReader(
               getQuery().getChild(i), c, builder,
               (mainReader != null) ? mainReader: this);
      }
   }


   @Override
   protected boolean isStreaming()
   {
      return true;
   }


   @Override
   public void setTotalRows(long total)
   {
      totalRows = total;
      // lastPage is the zero-based index of the last page. 250 rows at pageSize 100 give 249 / 100
      // = 2, so pages 0 to 2. Zero rows give -1 / 100 = 0 under integer division, which max keeps
      // at 0.
      lastPage = Math.max(
            0, (int)((totalRows - 1) / pageSize.intValue()));
   }


   @Override
   public void setUpdateCount(long updateCount)
   {
      // no-op
   }


   @Override
   public void setSchemaJson(String schemaJson)
   {
      // no-op
   }


   @Override
   public void setPageToken(String pageToken)
   {
      this.pageToken = pageToken;
   }


   @Override
   public void initialize(Request req)
   {
      super.initialize(req);
      // The statement supplies the row count. Its SQL text is taken as the job id and its dialect
      // value as the page token.
      setTotalRows(req.getRowCount());
      jobId = ((BigQueryStatement) req).getSqlText();
      pageToken = ((BigQueryStatement) req).getDialect();
      if(totalRows == 0)
         endOfData = true;
   }


   @Override
   public void setJobId(String jobId)
   {
      this.jobId = jobId;
   }


   @Override
   public boolean isPaged()
   {
      return true;
   }


   @Override
   protected ResultPath getTablePath(Source ref)
   {
      return ((QueryRequestBuilder) requestBuilder)
            .getTablePath(ref);
   }


   @Override
   protected ResultPath getColumnPath(Column col)
   {
      return ((QueryRequestBuilder) requestBuilder)
            .getColumnPath(col);
   }


   @Override
   protected boolean nextRow()
   {
      // A null reader means no page is open, either before the first row or after the previous
      // page's closing bracket.
      if(reader == null)
      {
         if(!readNextPage())
            return false;
      }
      
      expect('{');
      
      // data row
      RowData row = getRow();
      int idx = 0;
      do
      {
         DataValue val = readValue();
         row.setValue(idx++, val);
      }
      while(accept(','));
      
      expect('}');
      
      // read up to the next row separator or the end of the page
      char nextChar;
      // Characters after the row object are skipped until a separator. A ',' means another row
      // follows on this page. A ']' ends the page, so the stream is closed and nulled and the next
      // call fetches a new page.
      while(true)
      {
         nextChar = readChar();
         if(nextChar == ']')
         {
            CoreUtil.closeQuietly(reader);
            reader = null;
            return true;
         }
         
         if(nextChar == ',')
            return true;
      }
   }

   
   private final boolean readNextPage()
   {
      // The previous page's stream is closed before the base class is asked for the next page. A
      // null page ends the data.
      CoreUtil.closeQuietly(reader);
      PageRequest page = nextPage();
      if(page != null)
      {
         reader = new BufferedReader(new InputStreamReader(
               page.getResponse().getContent(), CoreUtil.CHARSET));
         try
         {
            int retry = 0;
            int[] pos = pageParser.parseResponse(
                  this, reader, false);
            // A null position from the parser starts polling. The page must then be a
            // JobStreamRequest, which is polled with the job id and its new response parsed,
            // repeating until a position is returned.
            while(pos == null)
            {
               retry++;
               if(log.isFinerEnabled())
               {
                  log.begin();
                  log.add("response",
                        page.getResponse().getContent().toString());
                  log.add("retry", retry);
                  log.log(Level.FINER, "readNextPage");
               }
               
               reader.close();
               ((JobStreamRequest) page).poll(
                     connection, jobId);
               reader = new BufferedReader(
                     new InputStreamReader(
                     page.getResponse().getContent(),
                     CoreUtil.CHARSET));
               pos = pageParser.parseResponse(
                     this, reader, false);
            }
   
            // totalRows is tested only after parsing, because the parser receives this reader and
            // can change it through setTotalRows.
            if(totalRows == 0)
               return false;
   
            // The position array holds the line, column, offset and the character found at that
            // point.
            line = pos[0];
            column = pos[1];
            offset = pos[2];
            if(log.isFinerEnabled())
            {
               log.begin();
               log.add("line", line);
               log.add("column", column);
               log.add("offset", offset);
               log.add("chr", pos[3]);
               if(pos[3] != '[')
               {
                  log.add("text",
                        new String(page.getResponse().getContent().getBytes(offset),
                        CoreUtil.CHARSET));
               }
               log.log(Level.FINER, "readNextPage");
            }
   
            // Only '[' lets reading go on. -1 reports error 9952, and any other character reports
            // error 9949 naming the expected '['.
            switch(pos[3])
            {
               case -1:
                  reportError(9952);
                  return false;
   
               case '[':
                  return true;
   
               default:
                  reportError(9949,
                        "[",
                        Character.toString((char) pos[3]));
                  return false;
            }
         }
         catch(IOException e)
         {
            throw ErrorFactory.wrap(e);
         }
      }
      
      return false;
   }


   @Override
   protected PageRequest createPage()
   {
      String requestUrl;
      ConnectionProperties props;

      // initialize base URL of the request
      if(baseUrl == null)
      {
         baseUrl = "https://www.googleapis.com/bigquery/v2/projects/"
                 + connection.getProperties().getString("project") + "/queries";
      }

      // Page zero submits the query itself as a JobStreamRequest. That request also gets a results
      // URL with a {jobId} placeholder and the page size as maxResults.
      if(pageNumber == 0)
      {
         requestUrl = baseUrl + "?pp=0";

         if(log.isFinerEnabled())
         {
            log.begin();
            log.add("uri", baseUrl);
            log.log(Level.FINER, "createPage");
         }

         return new JobStreamRequest(
               connection, this, requestUrl,
               baseUrl + "/{jobId}?pp=0&maxResults=" + pageSize,
               (QueryRequestBuilder) requestBuilder);
      }
      
      props = connection.getProperties();
      requestUrl = baseUrl + '/' + jobId + "?pp=0&maxResults=" + pageSize;

      String location = props.getString("location");
      if(!CoreUtil.isEmpty(location))
         requestUrl += "&location=" + location;

      // next page
      if(props.getInt("readahead") <= 1)
      {
         // sequential
         if(pageToken == null)
            return null;

         // Sequential mode needs the token from the previous response. The token is cleared once
         // used, so a call with no new token ends the data.
         requestUrl += "&pageToken=" + pageToken;
         pageToken = null;
      }
      else
      {
         // random_access
         long loIndex = (long) pageSize.intValue() * pageNumber;
         // Random access computes the start row in long so the product cannot overflow int:
         // pageSize 100 and pageNumber 3 give startIndex 300. A start at or past totalRows ends
         // the data.
         if(loIndex >= totalRows)
            return null;
         requestUrl += "&startIndex=" + loIndex;
      }

      HttpGet req = new HttpGet(requestUrl);
      if(log.isFinerEnabled())
      {
         log.begin();
         log.add("page", pageNumber);
         log.add("uri", requestUrl);
         log.log(Level.FINER, "createPage");
      }

      return new PageRequest(connection, this, req, ResponseFormat.STREAM_JSON);
   }

}
