/*
 * Discovers backup servers on the network and reduces their replies to one entry per IPv4 address.
 * listServers builds a locate request from local host details and passes it, with the client's
 * network settings, to ServerDiscovery. Every HTTP and HTTPS address of every reply then goes
 * through addServer into a map keyed by address. getLocalIpAddress and isIpv4Address are the
 * helpers.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcClient;
import com.ixdaria.obc.core.SystemInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A class to locate the servers.
 */
public class ServerLocator
{
    /**
     * Builds the dotted form of the local host's address bytes, where & 0xFF turns a signed byte
     * such as -64 into 192. Returns an empty string when the local host cannot be resolved.
     */
    public static String getLocalIpAddress() 
    {
      String machineIP = "";

      try 
      {
        InetAddress inetAddress = InetAddress.getLocalHost();
        byte[]      addr        = inetAddress.getAddress();       
        for (int i = 0;  i < addr.length;  i++) 
        {
          if (i > 0)
          {
              machineIP += ".";
          }
          machineIP += (addr[i] & 0xFF);
        }
      } 
      catch (UnknownHostException e) 
      { 
          
      }

      return machineIP;
    }

    public static Collection listServers(ObcClient b)
        throws IOException
    {
        SystemInfo b1 = ObcClient.getSystemInfo();
        // The request carries a fixed client version string and port 10001, alongside the
        // upper-cased OS name and the local address.
        String sObcVersion = "6.7.2.0";
        String sOperatingSystem = b1.getOsName().toUpperCase();
        String sIpAddress = getLocalIpAddress();
        String sOwnPort = 10001L + "";        
        LocateRequest request = new LocateRequest(sObcVersion, sOperatingSystem, sIpAddress, sOwnPort);
        Collection responses = ServerDiscovery.discover(b.getNetworkSettings(), request);
        
        HashMap servers = new HashMap();
        for (Iterator i = responses.iterator(); i.hasNext();)
        {
            DiscoveryResponse response = (DiscoveryResponse) i.next();
            for (Iterator itrHttp = response.getHttpAddresses().iterator(); itrHttp.hasNext();)
            {
                addServer(servers,
                          response.getServerName(), 
                          response.getServerDescription(),
                          "http",
                          (String) itrHttp.next(),
                          response.getHttpPort());
            }
            for (Iterator itrHttps = response.getHttpsAddresses().iterator(); itrHttps.hasNext();)
            {
                addServer(servers,
                          response.getServerName(), 
                          response.getServerDescription(),
                          "https",
                          (String) itrHttps.next(),
                          response.getHttpsPort());
            }
        }
        // Returns null, not an empty collection, when no reply yields an IPv4 address, so callers
        // must check for null.
        if (servers.isEmpty())
        {
            return null;
        }
        
        return servers.values();
    }

    /**
     * Null arguments become empty strings and every value is trimmed, and addresses not in IPv4
     * form are dropped. A later hit on an address already in the map adds its protocol and port to
     * the existing entry. So a server answering on both http and https at one address is listed
     * once.
     */
    private static void addServer(HashMap servers,
                                  String serverName,
                                  String serverDesc,
                                  String protocol,
                                  String serverIp,
                                  String portNo)
    {
        String sServerName = serverName != null? serverName.trim(): "";
        String sServerDesc = serverDesc != null? serverDesc.trim(): "";
        String sProtocol = protocol != null? protocol.trim(): "";
        String sServerIp = serverIp != null? serverIp.trim(): "";
        String sPortNo = portNo != null? portNo.trim(): "";
        if (servers != null
            && isIpv4Address(sServerIp))
        {
            ServerInfo server = (ServerInfo) servers.get(sServerIp);
            if (server != null)
            {
                server.addProtocol(sProtocol);
                server.addPort(sPortNo);
            }
            else
            {
                servers.put(sServerIp, new ServerInfo(sServerName,
                                                           sServerDesc,
                                                           sProtocol,
                                                           sServerIp,
                                                           sPortNo));
            }
        }
    }
    
    public static boolean isIpv4Address(String ip)
    {
        if (ip == null)
        {
            return false;
        }
        
        return ip.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
    }
}
