/*
 * BackupException5 subclass that takes an optional message and adds no behaviour.
 */
package com.ixdaria.obc;

public class ErrorDetail extends BackupException5
{
  public ErrorDetail()
  {
  }

  public ErrorDetail(String msg)
  {
    super(msg);
  }
}
