/*
 * Picks MAC addresses out of command output delivered through OutputListener callbacks and stores
 * them in the owning MacOsMacAddressFinder. Each output event is split on whitespace. Tokens of
 * six one-or-two-digit hex groups, joined all by colons or all by hyphens, are padded to two
 * digits per group and appended to the owner's static list. Along the way it records the separator
 * seen and flags the owner when an address falls outside the virtual prefixes.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.OutputListener;

import java.util.StringTokenizer;

/**
 * Listens for new MAC address(es) for the system by parsing ifconfig output.
 */
class MacOsOutputListener extends OutputListener
{
    final MacOsMacAddressFinder owner;

    MacOsOutputListener(MacOsMacAddressFinder finder)
    {
        owner = finder;
    }

    @Override
    public void onOutput(ListenerEvent event)
    {
        String[] tokens = null;
        StringTokenizer st = new StringTokenizer(event.toString());
        
        while(st.hasMoreTokens())
        {
            String next = st.nextToken();
            // Both patterns demand one separator throughout, so a mixed token such as
            // 00:1a-2b:3c:4d:5e is ignored.
            if (next.matches("[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}") 
                || next.matches("[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}"))
            {
                // A matched token cannot start with a separator, so a colon past index 0 means
                // colon form. The last address parsed decides the owner's separator.
                if (next.indexOf(":", 0) > 0)
                {
                    tokens = StringUtil.split(next, ":");
                    owner.separator = ":";
                }
                else
                {
                    tokens = StringUtil.split(next, "-");
                    owner.separator = "-";
                }

                if (tokens != null && tokens.length == 6)
                {
                    // Single-digit groups get a leading zero, so 0:1a:b:3c:4d:5e becomes
                    // 00:1a:0b:3c:4d:5e, with letter case kept as printed.
                    String mac = (tokens[0].length() == 2 ? tokens[0] : "0" + tokens[0]) + owner.separator +
                            (tokens[1].length() == 2 ? tokens[1] : "0" + tokens[1]) + owner.separator +
                            (tokens[2].length() == 2 ? tokens[2] : "0" + tokens[2]) + owner.separator +
                            (tokens[3].length() == 2 ? tokens[3] : "0" + tokens[3]) + owner.separator +
                            (tokens[4].length() == 2 ? tokens[4] : "0" + tokens[4]) + owner.separator +
                            (tokens[5].length() == 2 ? tokens[5] : "0" + tokens[5]);
                    
                    boolean isPhysicalCard = false;
                    for(int i=0; i< MacAddressFinder.virtualMacPrefixes.length; i++)
                    {
                        String prefixMac = MacAddressFinder.virtualMacPrefixes[i].toLowerCase();
                        
                        if (!owner.separator.equals("-"))
                        {
                            prefixMac = prefixMac.replace('-', owner.separator.charAt(0));
                        }
                        
                        if (mac.toLowerCase().startsWith(prefixMac))
                        {
                            // this is a virtual address
                            isPhysicalCard = true;
                        }
                    }
                    
                    if (!isPhysicalCard)
                    {
                        owner.filterVirtual = true;
                    }
                    // No duplicate check is made, so an address printed twice is stored twice.
                    owner.macAddresses.add(mac);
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
