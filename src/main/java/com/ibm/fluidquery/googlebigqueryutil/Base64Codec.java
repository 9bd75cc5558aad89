package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Arrays;
import java.util.Base64;

/**
 * Standard base64 with padding, as BYTES values are written.
 */
public final class Base64Codec
{
  private Base64Codec()
  {
  }

  public static String encode(final byte[] data, final int length)
  {
    return Base64.getEncoder().encodeToString(
        length == data.length ? data : Arrays.copyOf(data, length));
  }
}
