package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.googlebigquery.externals.com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared helpers of the driver: text checks and the JSON mapper.
 */
public final class CoreUtil
{
  public static final ObjectMapper MAPPER = new ObjectMapper();

  private CoreUtil()
  {
  }

  public static boolean isEmpty(final String s)
  {
    return s == null || s.trim().isEmpty();
  }
}
