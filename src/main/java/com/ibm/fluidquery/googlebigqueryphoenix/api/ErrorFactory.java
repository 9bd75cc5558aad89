package com.ibm.fluidquery.googlebigqueryphoenix.api;

/**
 * Builds the driver's errors from an error number and its arguments.
 */
public final class ErrorFactory
{
  private ErrorFactory()
  {
  }

  /**
   * A Throwable given as the last argument becomes the cause.
   */
  public static DriverException create(final int number, final Object... args)
  {
    final Object last = args.length == 0 ? null : args[args.length - 1];

    return new DriverException(number, args, last instanceof Throwable ? (Throwable)last : null);
  }

  /**
   * A failure as the driver's error: a DriverException as it is, anything else as I/O error
   * 10602 with the failure as its cause.
   */
  public static DriverException wrap(final Throwable t)
  {
    return t instanceof DriverException ? (DriverException)t : create(10602, t);
  }

  /**
   * Throws the error; declared to return it so that callers can write "throw raise(...)".
   */
  public static DriverException raise(final int number, final Object... args)
  {
    throw create(number, args);
  }

  /**
   * Throws the error with its cause.
   *
   * @param context where the error was met; null when the number says it
   */
  public static DriverException raiseWithCause(final Object context, final Throwable cause, final int number)
  {
    throw new DriverException(number, new Object[] {context, cause}, cause);
  }
}
