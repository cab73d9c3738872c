package com.ixdaria.backup;

import java.net.SocketException;

public class HttpsTransport extends BaseTransport
{
  
  /**
   * No excepted IPs or hosts are passed, so both are null in the full constructor.
   */
  public HttpsTransport(String ip, String id, String password, String versionNum)
  {
    // default timeout = 5 mins
    this(ip, id, password, versionNum, 300000, null, null);
  }
  
  public HttpsTransport(String ip, String id, String password, String versionNum, int timeout,
                        String exceptIps, String exceptHosts)
  {
    super(ip, id, password, versionNum, timeout, exceptIps, exceptHosts);
  }  
  
  protected final SocketPack openConnection(String host, String port, String timeout)
                                  throws SocketException
  {
    SocketPack sp = connector.connect(host, port, timeout, this.proxyIp, proxyId, proxyPassword, versionNum, "S5S");
    
    // The socket is recorded on the transport before the pack is returned, so both the transport
    // and the caller hold it.
    setSocket(sp.getSocket());
    
    return sp;
  }
  
  protected final String getProtocol()
  {
    return "https://";
  }
  
  protected final String getDefaultPort()
  {
    return "443";
  }
  
}
