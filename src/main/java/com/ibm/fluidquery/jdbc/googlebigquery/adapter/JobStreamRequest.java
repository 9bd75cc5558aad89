package com.ibm.fluidquery.jdbc.googlebigquery.adapter;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpGet;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpPost;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.entity.ByteArrayEntity;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.CoreUtil;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.StreamRequest;

/**
 * "Streaming" RESTFul API simulation of BigQuery asynchronic "job", which
 * actually may "stream" many result set pages.
 * The initial POST may return the data fetched by the API call directly,
 * later result pages are fetched by polling the job.
 *
 */
class JobStreamRequest extends StreamRequest
{
   /** HTTP method used for the initial POST of the request */
   private HttpPost request;
   /** URL to used for polling after job response returned */
   private String pollUrlTemplate;
   
   protected JobStreamRequest(Connection conn,
         PagedQueryReader parent, String url,
         String pollUrlTemplate, QueryRequestBuilder reqBody)
   {
      super(conn, parent);

      this.request = new HttpPost(url);
      this.request.setHeader(CoreUtil.CONTENT_TYPE_HEADER);
      this.request.setHeader(CoreUtil.ACCEPT_HEADER);
      this.request.setHeader(CoreUtil.ACCEPT_ENCODING_HEADER);
      this.request.setHeader("User-Agent",
            "Progress Software GoogleBigQuery Driver (gzip)");
      String requestStr = reqBody.getRequestBody();
      this.request.setEntity(new ByteArrayEntity(
            requestStr.getBytes(CoreUtil.CHARSET)));
      
      this.pollUrlTemplate = pollUrlTemplate;

      try {
         if (!owner.isClosed()) {
            this.response = conn.execute(
               request, RequestKind.SELECT, null,
               ResponseFormat.STREAM_JSON, "firstPage");
         }
      } catch (Exception ex) {
         this.error = ex;
      }

      this.ready = true;
   }
   
   /**
    * Get next portion of the job response by polling the job.
    * 
    * @param conn JDBC connection context.
    * @param jobID Id of the BigQuery job to poll.
    */
   final void poll(Connection conn, String jobID)
   {
      HttpGet getJobDetails = new HttpGet(
            pollUrlTemplate.replace("{jobId}", jobID));
      getJobDetails.setHeader(CoreUtil.ACCEPT_HEADER);
      getJobDetails.setHeader(CoreUtil.ACCEPT_ENCODING_HEADER);
      getJobDetails.setHeader("User-Agent",
            "Progress Software GoogleBigQuery Driver (gzip)");
      try {
         if (!owner.isClosed()) {
            this.response = conn.execute(
               getJobDetails, RequestKind.SELECT, null,
               ResponseFormat.STREAM_JSON, "poll");
         }
      } catch (Exception ex) {
         this.error = ex;
      }
   }
}
