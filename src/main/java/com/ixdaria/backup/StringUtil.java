package com.ixdaria.backup;

/**
 * The string helpers of com.ixdaria.afc.util.StringUtil under the name the backup classes use.
 */
public class StringUtil extends com.ixdaria.afc.util.StringUtil
{
  /**
   * s without any occurrence of text.
   */
  public static String removeText(String s, String text)
  {
    return replace(s, text, "");
  }
}
