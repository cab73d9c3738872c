package com.ixdaria.backup;

import java.io.IOException;

/**
 * Special <code>IOException</code> for the Backup client.
 */
public class BackupIoException extends IOException
{
  private final static MessageBundle messages = new MessageBundle();

  final static MessageBundle getMessages() {return messages;}
  
  public BackupIoException()
  {
    // Uses the IO_ERROR text from a bundle that is created once when the class loads.
    this(messages.getMessage(MessageBundle.IO_ERROR));
  }

  /**
   * Creates a BackupIoException with the specified detail message.
   * @param msg the detail message.
   */
  public BackupIoException(String msg)
  {
    super(msg);
  }
}
