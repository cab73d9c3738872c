package com.ixdaria.backup;

/**
 * Prepares the connection to the backup server of a configuration.
 */
public class ServerUtil
{
  /**
   * Hands the proxy of config.sys to the Java networking, whose proxy properties share the key
   * names of config.sys; SOCKS takes the SOCKS 5 proxy, else the SOCKS 4 one. Settings that are
   * not in config.sys leave the properties as they are.
   */
  public static final void initialize(ObcConfig config, String loginName, String password)
  {
    ConfigurationFile cf = config.getConfigStore();
    setProperty("http.proxyHost", cf.getHttpProxyHost());
    setProperty("http.proxyPort", cf.getHttpProxyPort());
    setProperty("https.proxyHost", cf.getHttpsProxyHost());
    setProperty("https.proxyPort", cf.getHttpsProxyPort());
    if (hasValue(cf.getSock5Host()))
    {
      setProperty("socksProxyHost", cf.getSock5Host());
      setProperty("socksProxyPort", cf.getSock5Port());
    }
    else
    {
      setProperty("socksProxyHost", cf.getSock4Host());
      setProperty("socksProxyPort", cf.getSock4Port());
      setProperty("socksProxyVersion", hasValue(cf.getSock4Host()) ? "4" : null);
    }
    setProperty("java.net.socks.username", cf.getProxyUsername());
    setProperty("java.net.socks.password", cf.getProxyPassword());
  }

  public static final void initConnection(ObcConfig config, String loginName, String password)
  {
    initialize(config, loginName, password);
  }

  /**
   * Prepares the connection for the login; the server checks the login and password on the
   * request that follows (GetProfile).
   */
  public static final void verifyLogin(ObcConfig config, String loginName, String password)
  {
    initialize(config, loginName, password);
  }

  private static boolean hasValue(String s)
  {
    return (s != null) && !"".equals(s);
  }

  private static void setProperty(String key, String value)
  {
    if (hasValue(value))
    {
      System.setProperty(key, value);
    }
  }
}
