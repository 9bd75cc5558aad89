package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A response of the service: its HTTP status and its body, read as a JSON tree or as a stream.
 */
public class ApiResponse
{
  private final int statusCode;
  private final byte[] body;

  public ApiResponse(final int statusCode, final byte[] body)
  {
    this.statusCode = statusCode;
    this.body = body;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  /**
   * The body as a JSON tree; an empty or unreadable body gives a missing node.
   */
  public JsonNode getJson()
  {
    try
    {
      return body.length == 0 ? CoreUtil.MAPPER.missingNode() : CoreUtil.MAPPER.readTree(body);
    }
    catch (IOException e)
    {
      return CoreUtil.MAPPER.missingNode();
    }
  }

  /**
   * A new stream over the body.
   */
  public Content getContent()
  {
    return new Content();
  }

  /**
   * The body as a stream that can also hand out its bytes from an offset.
   */
  public final class Content extends ByteArrayInputStream
  {
    Content()
    {
      super(body);
    }

    public byte[] getBytes(final int offset)
    {
      return Arrays.copyOfRange(body, Math.min(Math.max(offset, 0), body.length), body.length);
    }

    @Override
    public String toString()
    {
      return new String(body, CoreUtil.CHARSET);
    }
  }
}
