package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.OutputListener;

/**
 * Takes the host name of the machine from the output of "cat /etc/nodename" for the ARP finder.
 */
class NodenameListener extends OutputListener
{
    final ArpMacAddressFinder owner;

    NodenameListener(ArpMacAddressFinder finder)
    {
        owner = finder;
    }

    @Override
    public void onOutput(ListenerEvent event)
    {
        String line = event.toString().trim();
        if (line.length() > 0)
        {
            owner.hostname = line;
        }
    }

    @Override
    public void onError(ListenerEvent event)
    {
        System.out.println(event.toString());
    }

    @Override
    public void onComplete(ListenerEvent event)
    {
    }
}
