package com.ixdaria.afc.util;

import java.net.InetAddress;

public class HostResolver
{
    /**
     * Resolves the host part of an address (optionally host:port) to its IP
     * address, keeping the port. Returns the input unchanged if it cannot be
     * resolved.
     */
    public static String resolveAddress(String hostAddress)
    {
        if (hostAddress != null && !"".equals(hostAddress))
        {
            // Handle host:port format
            String hostOnly = hostAddress;
            String portOnly = "";
            // Splits at the last colon. "host:8080" gives host "host" and port ":8080", with the
            // colon kept for re-appending.
            int idx = hostOnly.lastIndexOf(":");
            if (idx != -1)
            {
                portOnly = hostOnly.substring(idx);
                hostOnly = hostOnly.substring(0, idx);
            }
            
            try
            {
                // Obtain real IP address
                InetAddress host = InetAddress.getByName(hostOnly);
                // On success, the host is replaced by its textual IP. Any exception leaves the
                // input unchanged, and null or "" is returned as is.
                hostAddress = host.getHostAddress();
                hostAddress += portOnly;
            }
            catch (Exception e)
            {
            }
        }
        return hostAddress;
    }

    
}
