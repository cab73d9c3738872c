/*
 * Behaves exactly like BackupFileIterator, handing its validator straight to it.
 */
package com.ixdaria.backup;

public class DeltaFileIterator extends BackupFileIterator
{
  public DeltaFileIterator(BackupFileSetValidator validator)
  {
    super(validator);
  }
}
