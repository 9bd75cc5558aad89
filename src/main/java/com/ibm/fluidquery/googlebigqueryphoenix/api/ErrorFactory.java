package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * Builds the driver's errors from an error number and its arguments.
 */
public final class ErrorFactory
{
  private ErrorFactory()
  {
  }

  public static DriverException create(final int number, final Object... args)
  {
    return new DriverException(number, args, null);
  }
}
