package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.auth.AuthContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.RequestKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResponseFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.Tracer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties;

/**
 * A signed-in connection to the service, made by a driver.
 */
public interface Connection extends AuthContext
{
  Tracer getTracer();

  /**
   * The connection-local properties, such as the schema set.
   */
  ConnectionProperties getUrlProperties();

  /**
   * Sends a request and returns the service's response.
   *
   * @param headers extra headers as name, value pairs; may be null
   * @param action  what the request does, for the trace
   */
  ApiResponse execute(HttpRequestBase request, RequestKind kind, String[] headers,
                      ResponseFormat format, String action);
}
