/*
 * Turns ifconfig output events into MAC address strings for the owning UnixMacAddressFinder. Each
 * event's text is split on whitespace, and only tokens of six hex groups of one or two digits, all
 * separated by colons or all by hyphens, are accepted. Accepted tokens are padded to two digits
 * per group and added to the owner's static list. The listener also records the separator seen and
 * sets filterVirtual when an address lies outside the virtual prefixes.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.OutputListener;

import java.util.StringTokenizer;

class UnixOutputListener extends OutputListener
{
    final UnixMacAddressFinder owner;

    UnixOutputListener(UnixMacAddressFinder finder)
    {
        owner = finder;
    }

    @Override
    public void onOutput(ListenerEvent event)
    {
        String[] tokens;
        StringTokenizer st = new StringTokenizer(event.toString());
        
        while(st.hasMoreTokens())
        {
            String next = st.nextToken();
            // A token such as 0:1a:2b:3c:4d:5e matches, while 001a:2b:3c:4d:5e or a
            // mixed-separator token does not.
            if (next.matches("[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}:[a-fA-F0-9]{1,2}") 
                || next.matches("[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}-[a-fA-F0-9]{1,2}"))
            {
                // A matching token always begins with a hex digit, so any colon lies past index 0
                // and marks colon form. A later address overwrites the separator chosen by an
                // earlier one.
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
                    // Each group shorter than two characters gets a leading 0, so a:b:c:d:e:f
                    // becomes 0a:0b:0c:0d:0e:0f.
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
                    
                    // One address outside every virtual prefix is enough to make the finder remove
                    // virtual addresses afterwards.
                    if (!isPhysicalCard)
                    {
                        owner.filterVirtual = true;
                    }
                    // Addresses are appended without checking for duplicates, and case is kept as
                    // printed.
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
    public void onComplete(ListenerEvent event) {
        
    }
    
}
