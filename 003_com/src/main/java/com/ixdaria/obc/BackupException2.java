/*
 * IOException for backup errors; with no message, it takes the text stored under the unknown-error
 * key in one shared ErrorMessages table.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class BackupException2
  extends IOException {
  private static final ErrorMessages messages = new ErrorMessages();

  public BackupException2() {
    this(messages.getMessage(ErrorMessages.UNKNOWN_EXPT_KEY));
  }

  public BackupException2(String msg) {
    super(msg);
  }

  static final ErrorMessages messages() {
    return messages;
  }
}
