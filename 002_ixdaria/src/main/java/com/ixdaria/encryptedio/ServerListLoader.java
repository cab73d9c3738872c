/*
 * Asks a master server for its list of backup server nodes and reduces it to one ServerInfo per
 * IPv4 address. loadServerList sends a request carrying a fixed client version and port, the
 * upper-cased OS name and this host's address. Each node's HTTP and HTTPS addresses then pass
 * through addServer into a map keyed by address. The map's values are returned, or null when no
 * IPv4 address was collected.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ServerListLoader
{
    /**
     * Joins the local host's address bytes with dots, masking each with 0xff so a signed byte such
     * as -64 prints as 192; a 16-byte address gives sixteen numbers. Returns "" when the local
     * host name cannot be resolved.
     */
    public static String localIpAddress()
    {
        byte adr[] = null;
        String ret = "";
        try
        {
            adr = InetAddress.getLocalHost().getAddress();
            for (int i = 0; i < adr.length; i++)
            {
                if (i > 0)
                {
                    ret = ret + ".";
                }
                ret = ret + ( adr[i] & 0xff );
            }
        } catch (UnknownHostException e)
        {
        }
        return ret;
    }

    public static Collection loadServerList(BackupContext context) throws IOException
    {
        com.ixdaria.obc.core.ClientInfo config = BackupContext.getClientInfo();
        String clientVer = "6.9.0.0";
        String osType = config.getOsName().toUpperCase();
        String masterServerIp = localIpAddress();
        Long masterServerPort = new Long( 10001L );

        MasterServerRequest masterServerReq = new MasterServerRequest(
            clientVer, osType, masterServerIp, masterServerPort.toString() );

        Collection list = MasterServerClient.listServers( context.getConnectionSettings(), masterServerReq );
        HashMap tempMap = new HashMap();
        for( Iterator i = list.iterator(); i.hasNext(); )
        {
            ServerNode node = (ServerNode)i.next();
            // HTTP addresses are added before HTTPS ones, so an address listed under both ends
            // with the HTTPS protocol and port.
            for( Iterator j = node.getHttpAddresses().iterator(); j.hasNext(); )
            {
                addServer( tempMap, node.getName(), node.getLocation(), "http",
                    (String)j.next(), node.getHttpPort() );
            }
            for( Iterator j = node.getHttpsAddresses().iterator(); j.hasNext(); )
            {
                addServer( tempMap, node.getName(), node.getLocation(), "https",
                    (String)j.next(), node.getHttpsPort() );
            }
        }
        if( tempMap.isEmpty() )
        {
            return null;
        }
        return tempMap.values();
    }

    /**
     * Trims each field and turns null into "". Drops the entry when the map is null or the address
     * is not IPv4. For an address already in the map only protocol and port are overwritten, and
     * the first name and location are kept.
     */
    private static void addServer(
        HashMap servers, String name, String location,
        String protocol, String ipAddress, String port )
    {
        if( name == null )
        {
            name = "";
        }
        else
        {
            name = name.trim();
        }
        if( location == null )
        {
            location = "";
        }
        else
        {
            location = location.trim();
        }
        if( protocol == null )
        {
            protocol = "";
        }
        else
        {
            protocol = protocol.trim();
        }
        if( ipAddress == null )
        {
            ipAddress = "";
        }
        else
        {
            ipAddress = ipAddress.trim();
        }
        if( port == null )
        {
            port = "";
        }
        else
        {
            port = port.trim();
        }

        if( servers == null || !isIpv4Address( ipAddress ) )
        {
            return;
        }

        ServerInfo ni = (ServerInfo)servers.get( ipAddress );
        if( ni != null )
        {
            ni.setProtocol( protocol );
            ni.setPort( port );
        }
        else
        {
            servers.put( ipAddress, new ServerInfo(
                name, location, protocol, ipAddress, port ) );
        }
    }

    public static boolean isIpv4Address( String address )
    {
        if( address == null )
        {
            return false;
        }
        return address.matches( "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}" );
    }
}
