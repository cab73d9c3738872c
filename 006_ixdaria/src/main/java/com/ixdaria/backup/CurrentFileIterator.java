/*
 * Adds nothing to BackupFileIterator; it only passes the validator through.
 */
package com.ixdaria.backup;

public class CurrentFileIterator extends BackupFileIterator
{
  public CurrentFileIterator(BackupFileSetValidator validator)
  {
    super(validator);
  }
}
