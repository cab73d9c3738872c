package com.ixdaria.backup;

/**
 * Same behaviour as BackupFileIterator; every call goes to the validator.
 */
public class FullFileIterator extends BackupFileIterator {

  public FullFileIterator(BackupFileSetValidator validator) {
    super(validator);
  }
}
