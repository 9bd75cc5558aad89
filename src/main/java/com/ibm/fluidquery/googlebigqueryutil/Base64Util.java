package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Base64;

/**
 * URL-safe base64 without padding, as the parts of a JSON web token are written.
 */
public final class Base64Util
{
  private Base64Util()
  {
  }

  public static byte[] encode(final byte[] data)
  {
    return Base64.getUrlEncoder().withoutPadding().encode(data);
  }
}
