/*
 * A LocalFileSource built from a BackupFile, adding no behaviour of its own.
 */
package com.ixdaria.obc;

public class TypedBinaryKey extends LocalFileSource
{
  public TypedBinaryKey(BackupFile backupFile)
  {
    super(backupFile);
  }
}
