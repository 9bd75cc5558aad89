package com.ibm.fluidquery.googlebigqueryphoenix.api;

import java.util.Arrays;

/**
 * The driver's one unchecked error: an error number and its arguments. The message is the number
 * followed by the arguments, for example "10610 [key.txt]".
 */
public class DriverException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  private final int number;

  public DriverException(final int number, final Object[] args, final Throwable cause)
  {
    super(number + " " + Arrays.toString(args), cause);
    this.number = number;
  }

  public int getErrorNumber()
  {
    return number;
  }
}
