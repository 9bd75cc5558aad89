package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Base64;

/**
 * Decodes standard base64 text, such as the body of a PEM block.
 */
public final class Base64Decoder
{
  private Base64Decoder()
  {
  }

  public static byte[] decode(final char[] chars)
  throws DecodingException
  {
    try
    {
      return Base64.getMimeDecoder().decode(new String(chars));
    }
    catch (IllegalArgumentException e)
    {
      throw new DecodingException(e.getMessage(), e);
    }
  }
}
