package com.ixdaria.backup;

/**
 * Carries a message, and its cause when one is given; no extra fields.
 */
public class BackupException2
  extends ObcException
{
  public BackupException2(String s)
  {
    super(s);
  }

  public BackupException2(String s, Throwable cause)
  {
    super(s);
    initCause(cause);
  }
}
