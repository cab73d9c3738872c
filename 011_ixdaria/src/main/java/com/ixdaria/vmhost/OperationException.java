/*
 * Checked exception whose no-argument form uses the message unspecified error.
 */
package com.ixdaria.vmhost;

public class OperationException
  extends Exception
{
  public OperationException()
  {
    super( "unspecified error" );
  }

  public OperationException( String message )
  {
    super( message );
  }
}
