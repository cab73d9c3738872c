package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;

import java.util.StringTokenizer;

/**
 * Listens for the MAC address of this machine in the "arp -a" output: only the lines that name
 * the host (as NodenameListener found it) are read for an address.
 */
class ArpTableListener extends ArpIfconfigListener
{
    ArpTableListener(ArpMacAddressFinder finder)
    {
        super(finder);
    }

    @Override
    public void onOutput(ListenerEvent event)
    {
        StringTokenizer st = new StringTokenizer(event.toString());
        while(st.hasMoreTokens())
        {
            if (st.nextToken().equalsIgnoreCase(owner.hostname))
            {
                super.onOutput(event);
                return;
            }
        }
    }
}
