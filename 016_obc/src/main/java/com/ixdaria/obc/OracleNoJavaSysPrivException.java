/*
 * Exception with one fixed localized message, looked up by key once when the class loads.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class OracleNoJavaSysPrivException
  extends BaseException
{
  private static final String message = AppContext.getResources().getMessage("ORA_NO_JAVA_SYS_PRIV");
  
  public OracleNoJavaSysPrivException()
  {
    super(message);
  }
}
