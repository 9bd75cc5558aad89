package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.Header;
import com.ibm.fluidquery.googlebigquery.externals.org.apache.http.message.BasicHeader;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared helpers of the driver: text checks, JSON paths and the headers of JSON requests.
 */
public final class CoreUtil
{
  public static final ObjectMapper MAPPER = new ObjectMapper();

  public static final Charset CHARSET = StandardCharsets.UTF_8;

  public static final Header CONTENT_TYPE_HEADER = new BasicHeader("Content-Type", "application/json; charset=UTF-8");
  public static final Header ACCEPT_HEADER = new BasicHeader("Accept", "application/json");
  public static final Header ACCEPT_ENCODING_HEADER = new BasicHeader("Accept-Encoding", "gzip");

  private CoreUtil()
  {
  }

  public static boolean isEmpty(final String s)
  {
    return s == null || s.trim().isEmpty();
  }

  public static String[] split(final String s, final char separator)
  {
    return s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
  }

  /**
   * The node at a '/'-separated path of member names, for example "schema/fields"; null when a
   * member is missing.
   */
  public static JsonNode path(final JsonNode node, final String path)
  {
    JsonNode n = node;

    for (final String name : path.split("/"))
    {
      n = (n == null) ? null : n.get(name);
    }

    return n;
  }

  /**
   * The text of the value at a path, or of the node itself when the path is null; null when it
   * is missing, a JSON null or not a value.
   */
  public static String getText(final JsonNode node, final String path)
  {
    final JsonNode n = (path == null || node == null) ? node : path(node, path);

    return (n == null || !n.isValueNode() || n.isNull()) ? null : n.asText();
  }

  public static String removeChar(final String s, final char c)
  {
    return s.replace(String.valueOf(c), "");
  }

  public static void closeQuietly(final Closeable c)
  {
    try
    {
      if (c != null)
        c.close();
    }
    catch (IOException e)
    {
      // nothing more to do with a stream that will not close
    }
  }
}
