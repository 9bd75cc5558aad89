/*
 * Holds the sixteen uppercase hexadecimal digits, indexed by digit value.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Hexadecimal digits.
 */
public final class HexUtil
{
  public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

  private HexUtil()
  {
  }
}
