package com.ixdaria.obc;

public class OracleNoJavaSysPrivException
  extends BaseException
{
  /**
   * The message is looked up once, at class initialisation, so every instance carries the same
   * text.
   */
  private static final String message = MessageBundles.getInstance().getString("ORA_NO_JAVA_SYS_PRIV");
  
  public OracleNoJavaSysPrivException()
  {
    super(message);
  }
}
