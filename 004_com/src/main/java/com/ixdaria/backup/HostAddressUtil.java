package com.ixdaria.backup;

import java.net.InetAddress;

public class HostAddressUtil
{
    /**
     * Resolves a hostname to an IP address and keeps any port suffix. For example, "host:5931"
     * gives "<ip>:5931". Null, "" and unresolvable input are returned unchanged.
     */
    public static final String resolveHost(String host)
    {
        if (host != null && !"".equals(host))
        {
            String shadowHost = host;
            String port = "";

            // If includes port, e.g. 127.0.0.1:5931, separate port and host
            int index = shadowHost.lastIndexOf(":");
            if (index != -1)
            {
                port = shadowHost.substring(index);
                shadowHost = shadowHost.substring(0, index);
            }

            try
            {
                // InetAddress.getByName() will return IP address of hostname if it is hostname
                // Otherwise, it will return IP address input itself
                InetAddress addr = InetAddress.getByName(shadowHost);
                host = new StringBuffer().append(addr.getHostAddress()).append(port).toString();
            }
            catch (Exception e)
            {
                // Exception can occur if it is not hostname
                // Just simply return IP address input itself
            }
        }

        return host;
    }
}
