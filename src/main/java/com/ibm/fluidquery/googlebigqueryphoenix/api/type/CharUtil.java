package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Character classes.
 */
public final class CharUtil
{
  private CharUtil()
  {
  }

  /**
   * A character that shows as itself: not a control, format, surrogate, private-use or
   * unassigned character.
   */
  public static boolean isDisplayable(final char c)
  {
    switch (Character.getType(c))
    {
      case Character.CONTROL:
      case Character.FORMAT:
      case Character.SURROGATE:
      case Character.PRIVATE_USE:
      case Character.UNASSIGNED:
        return false;
      default:
        return true;
    }
  }
}
