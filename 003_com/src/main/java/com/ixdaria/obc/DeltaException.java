/*
 * Checked exception for delta failures; the no-argument form supplies a fixed default message and
 * the last form also keeps a cause.
 */
package com.ixdaria.obc;

public class DeltaException extends Exception
{
  public DeltaException()
  {
    super("Unspecified Delta Exception");
  }

  public DeltaException(String message)
  {
    super(message);
  }

  public DeltaException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
