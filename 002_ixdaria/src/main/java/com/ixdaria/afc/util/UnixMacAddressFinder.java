/*
 * Gathers MAC addresses by running ifconfig -a with a UnixOutputListener attached. The listener
 * appends parsed addresses to the static macAddresses list and sets this finder's separator and
 * filterVirtual fields. Because the list is static and returned directly, it is shared by every
 * instance and caller. Once it is non-empty, ifconfig is never run again, while an empty result is
 * retried on the next call.
 */
package com.ixdaria.afc.util;

import com.ixdaria.encryptedio.CommandOutput;
import com.ixdaria.encryptedio.CommandRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to find the MAC address(es) of a machine.
 */
class UnixMacAddressFinder extends MacAddressFinder
 {
    /** List of macAddresses */
    public static ArrayList macAddresses = new ArrayList();

    String separator = "";
    boolean filterVirtual = false;
    
    @Override
    public ArrayList listMacAddresses()
    {
        UnixOutputListener listener = new UnixOutputListener(this);

        // The listener is built on every call, but the command runs only while the cache is empty.
        if (macAddresses.isEmpty())
        {
            CommandOutput capture = new CommandOutput();
            capture.addListener(listener);
            try
            {
                Runtime.getRuntime();
                File dir = new File("/");
                String ifconfigCmd = "ifconfig";
                // Takes the first ifconfig path that exists; if none does, the plain name ifconfig
                // is handed to CommandRunner.
                for(int i=0; i<MacAddressFinder.ifconfigPaths.length; i++)
                {
                    File f = new File(MacAddressFinder.ifconfigPaths[i]);
                    if (f.exists())
                    {
                        ifconfigCmd = MacAddressFinder.ifconfigPaths[i];
                        break;
                    }
                }

                CommandRunner.execute(new String[] { ifconfigCmd, "-a" }, null, dir, capture);
            }
            catch (Exception e)
            {
                // Safe to ignore, the addresses collected so far are returned.
                e.printStackTrace();
            }
            finally
            {
                capture.removeListener(listener);
            }
            
            // Filtering happens only when the listener saw at least one address outside the
            // virtual prefixes. Otherwise every address, virtual or not, is kept.
            if (filterVirtual)
            {
                String macLabel = null;
                
                Iterator macIter = macAddresses.iterator();
                while(macIter.hasNext())
                {
                    macLabel = (String) macIter.next();
                    for(int i=0; i< MacAddressFinder.virtualMacPrefixes.length; i++)
                    {
                        String prefixMac = MacAddressFinder.virtualMacPrefixes[i].toLowerCase();
                        if (!separator.equals("-"))
                        {
                            // The prefix takes the listener's separator, so 00-18-51 becomes
                            // 00:18:51 when ifconfig printed colons.
                            prefixMac = prefixMac.replace('-', separator.charAt(0));
                        }
                        
                        if (macLabel.toLowerCase().startsWith(prefixMac))
                        {
                            // remove this virtual address from list
                            macIter.remove(); 
                            break;
                        }
                    }
                }
            }
        }
        return macAddresses;
    }
    
}
