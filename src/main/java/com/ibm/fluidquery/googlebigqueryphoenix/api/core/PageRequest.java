package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.Connection;
import com.ibm.fluidquery.googlebigqueryphoenix.api.ErrorFactory;
import com.ibm.fluidquery.googlebigqueryphoenix.api.StreamingResultReader;

/**
 * One page of a result, requested when it is made; a failure is kept and raised when the
 * response is asked for.
 */
public class PageRequest
{
  protected final StreamingResultReader owner;
  protected ApiResponse response;
  protected Exception error;
  protected boolean ready;

  protected PageRequest(final Connection conn, final StreamingResultReader owner)
  {
    this.owner = owner;
  }

  public PageRequest(final Connection conn, final StreamingResultReader owner, final HttpRequestBase request,
      final ResponseFormat format)
  {
    this(conn, owner);

    try
    {
      response = conn.execute(request, RequestKind.SELECT, null, format, "page");
    }
    catch (Exception e)
    {
      error = e;
    }

    ready = true;
  }

  public ApiResponse getResponse()
  {
    if (error != null)
      throw ErrorFactory.wrap(error);

    return response;
  }
}
