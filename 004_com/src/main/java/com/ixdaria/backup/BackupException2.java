package com.ixdaria.backup;

/**
 * Carries a message, and its cause when one is given; no extra fields.
 */
public class BackupException2
  extends ObcException
{
  public BackupException2(String message)
  {
    super(message);
  }

  public BackupException2(String message, Throwable cause)
  {
    super(message);
    initCause(cause);
  }
}
