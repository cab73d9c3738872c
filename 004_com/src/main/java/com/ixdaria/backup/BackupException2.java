package com.ixdaria.backup;

/**
 * Carries only a message, with no cause or extra fields.
 */
public class BackupException2
  extends ObcException
{
  public BackupException2(String s)
  {
    super(s);
  }
}
