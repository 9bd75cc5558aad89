package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.CloseableHttpResponse;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.impl.client.CloseableHttpClient;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.impl.client.HttpClients;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.util.EntityUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;

/**
 * The HTTP client of a connection. A base address, when given, replaces the service's origin
 * https://www.googleapis.com in every request, so that the driver can be pointed at another host.
 */
public class Transport implements Closeable
{
  public static final String SERVICE_ORIGIN = "https://www.googleapis.com";

  private final CloseableHttpClient client = HttpClients.createDefault();
  private final String baseAddress;

  /**
   * @param baseAddress for example "http://127.0.0.1:9050"; null sends requests where they name
   */
  public Transport(final String baseAddress)
  {
    this.baseAddress = baseAddress;
  }

  public ApiResponse send(final HttpRequestBase request) throws IOException
  {
    final String uri = request.getURI().toString();

    if (baseAddress != null && uri.startsWith(SERVICE_ORIGIN))
      request.setURI(URI.create(baseAddress + uri.substring(SERVICE_ORIGIN.length())));

    try (CloseableHttpResponse response = client.execute(request))
    {
      final byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());

      return new ApiResponse(response.getStatusLine().getStatusCode(), body);
    }
  }

  @Override
  public void close() throws IOException
  {
    client.close();
  }
}
