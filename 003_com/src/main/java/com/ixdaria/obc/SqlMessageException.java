/*
 * A SQLException that carries only a message text, with no SQL state or vendor code.
 */
package com.ixdaria.obc;

import java.sql.SQLException;

public class SqlMessageException extends SQLException
{
  
  public SqlMessageException  ( String message )
  {
    super( message );
  }  
  
}
