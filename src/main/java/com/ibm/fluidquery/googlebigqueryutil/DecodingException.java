package com.ibm.fluidquery.googlebigqueryutil;

/**
 * Raised when text is not valid base64.
 */
public class DecodingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DecodingException(final String message, final Throwable cause)
  {
    super(message, cause);
  }
}
