/*
 * Collects the machine's MAC addresses into a list shared by all instances by running system
 * commands and passing their output to listener objects that hold a reference back to this finder.
 * It first runs ifconfig -a from the first known ifconfig path that exists. Only if the shared
 * list is still empty does it run cat /etc/nodename and then arp -a, each with its own listener
 * attached to the same capture. Once the list holds anything, later calls return it without
 * running any command.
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
class ArpMacAddressFinder extends MacAddressFinder
{
    /** Hostname of machine */
    public String hostname = new String("");

    /** List of macAddresses */
    public static ArrayList macAddresses = new ArrayList();

    String separator = "";
    boolean filterVirtual = false;
    
    @Override
    public ArrayList listMacAddresses()
    {
        ArpIfconfigListener ifconfigListener = new ArpIfconfigListener(this);
        ArpTableListener arpTableListener = new ArpTableListener(this);
        NodenameListener nodenameListener = new NodenameListener(this);
        
        // The static list doubles as a cache: a non-empty list skips every command, while an empty
        // result lets the next call try again.
        if (macAddresses.isEmpty())
        {
            CommandOutput capture = new CommandOutput();
            capture.addListener(ifconfigListener);
            try
            {
                Runtime.getRuntime();
                File dir = new File("/");

                String ifconfigCmd = "ifconfig";
                for(int i=0; i<MacAddressFinder.ifconfigPaths.length; i++)
                {
                    File f = new File(MacAddressFinder.ifconfigPaths[i]);
                    if (f.exists())
                    {
                        ifconfigCmd = MacAddressFinder.ifconfigPaths[i];
                        break;
                    }
                }
                    // A failure of ifconfig is caught here, so the nodename and arp fallback below
                    // still gets its chance.
                    try
                    {
                        CommandRunner.execute(new String[] { ifconfigCmd, "-a" }, null, dir, capture);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                
              
                if (macAddresses.isEmpty())
                {
                    // Listeners are swapped between commands so each command's output reaches only
                    // the listener meant for it.
                    capture.removeAllListeners();
                    capture.addListener(nodenameListener);
                    CommandRunner.execute("cat /etc/nodename", null, dir, capture);
                    capture.removeAllListeners();
                    capture.addListener(arpTableListener);
                    CommandRunner.execute("arp -a", null, dir, capture);
                }
            }
            catch (Exception e)
            {
                // Safe to ignore, the addresses collected so far are returned.
                e.printStackTrace();
            }
            finally
            {
                capture.removeListener(ifconfigListener);
            }
            
            // This class never sets filterVirtual itself. When it is set, a prefix such as
            // 00-50-56 is rewritten to the recorded separator, giving 00:50:56, and compared
            // case-insensitively.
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
