/*
 * Scans each ifconfig output line for tokens shaped like MAC addresses: six hex groups of one or
 * two digits joined by ':' or '-'. Each match is padded to two digits per group and added to the
 * finder's shared static list. The separator and the virtual flag are written to the owning
 * finder, so the latest match sets the separator.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.OutputListener;

import java.util.StringTokenizer;

/**
 * Listens for the MAC address(es) in the ifconfig output for the ARP finder, as
 * UnixOutputListener does for its finder.
 */
class ArpIfconfigListener extends OutputListener
{
    final ArpMacAddressFinder owner;

    ArpIfconfigListener(ArpMacAddressFinder finder)
    {
        owner = finder;
    }

    @Override
    public void onOutput(ListenerEvent event)
    {
        StringTokenizer st = new StringTokenizer(event.toString());
        while(st.hasMoreTokens())
        {
            String next = st.nextToken();
            if (next.matches("[a-fA-F0-9]{1,2}(:[a-fA-F0-9]{1,2}){5}") || next.matches("[a-fA-F0-9]{1,2}(-[a-fA-F0-9]{1,2}){5}"))
            {
                // The pattern puts a digit first, so ':' can't be at index 0 and "> 0" means the
                // token contains one; a dash address sets "-".
                owner.separator = next.indexOf(":", 0) > 0 ? ":" : "-";
                String[] tokens = StringUtil.split(next, owner.separator);
                if (tokens != null && tokens.length == 6)
                {
                    // Pads one-digit groups: "8:0:20:a:b:1" becomes "08:00:20:0a:0b:01".
                    String mac = "";
                    for(int i=0; i<6; i++)
                    {
                        mac += (i == 0 ? "" : owner.separator) + (tokens[i].length() == 2 ? tokens[i] : "0" + tokens[i]);
                    }

                    boolean isVirtual = false;
                    for(int i=0; i< MacAddressFinder.virtualMacPrefixes.length; i++)
                    {
                        // Prefixes are stored with '-', so each is lowercased and given this
                        // address's separator before comparing, e.g. "ab-cd-ef" becomes
                        // "ab:cd:ef".
                        String prefixMac = MacAddressFinder.virtualMacPrefixes[i].toLowerCase().replace('-', owner.separator.charAt(0));
                        if (mac.toLowerCase().startsWith(prefixMac))
                        {
                            isVirtual = true;
                        }
                    }
                    if (!isVirtual)
                    {
                        // Set once any address outside the virtual prefixes is seen and never
                        // cleared here; virtual addresses are still added below.
                        owner.filterVirtual = true;
                    }
                    ArpMacAddressFinder.macAddresses.add(mac);
                }
            }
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
