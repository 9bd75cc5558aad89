package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

/**
 * How a response body is read: as a JSON tree, or as a stream for a streaming parser.
 */
public enum ResponseFormat
{
  JSON, STREAM_JSON
}
