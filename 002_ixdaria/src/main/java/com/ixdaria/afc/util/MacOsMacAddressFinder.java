/*
 * Gathers MAC addresses by running ifconfig -a and letting a MacOsOutputListener parse the output.
 * The listener fills the static macAddresses list and sets this finder's separator and
 * filterVirtual fields. The list is shared by all instances and acts as a cache: once non-empty,
 * calls return it without running ifconfig, while an empty result means the next call retries.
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
class MacOsMacAddressFinder extends MacAddressFinder
 {
    /** List of macAddresses */
    public static ArrayList macAddresses = new ArrayList();

    String separator = "";
    boolean filterVirtual = false;
    
    @Override
    public ArrayList listMacAddresses()
    {
        if (macAddresses.isEmpty())
        {
            MacOsOutputListener listener = new MacOsOutputListener(this);
            CommandOutput capture = new CommandOutput();
            capture.addListener(listener);
            try
            {
                Runtime.getRuntime();
                File dir = new File("/");
                String ifconfigCmd = "ifconfig";
                // The first existing path in ifconfigPaths wins; if none exists, the bare name
                // ifconfig is passed to CommandRunner.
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
            
            // The listener sets filterVirtual only after seeing an address outside the virtual
            // prefixes. A machine with only virtual adapters therefore keeps them; otherwise those
            // adapters are removed here.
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
                            // Converts the stored prefix to the separator the listener recorded,
                            // so 00-0c-29 becomes 00:0c:29 for colon-separated output.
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
