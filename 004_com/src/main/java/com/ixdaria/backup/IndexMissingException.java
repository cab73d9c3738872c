/*
 * Checked exception whose only constructor sets one fixed message.
 */
package com.ixdaria.backup;

public class IndexMissingException extends Exception
{
  public IndexMissingException()
  {
    super("File exists in disk, but not in index");
  }
}
