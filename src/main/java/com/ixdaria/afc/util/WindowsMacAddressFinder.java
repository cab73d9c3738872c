package com.ixdaria.afc.util;

import com.ixdaria.encryptedio.CommandOutput;
import com.ixdaria.encryptedio.CommandRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Finds the MAC address(es) of a Windows machine in the "ipconfig /all" output, read as the
 * Unix finder reads ifconfig's.
 */
class WindowsMacAddressFinder extends UnixMacAddressFinder
{
    @Override
    public ArrayList listMacAddresses()
    {
        if (macAddresses.isEmpty())
        {
            UnixOutputListener listener = new UnixOutputListener(this);
            CommandOutput capture = new CommandOutput();
            capture.addListener(listener);
            try
            {
                CommandRunner.execute(new String[] { "ipconfig", "/all" }, null, new File(System.getProperty("user.dir")), capture);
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

            if (filterVirtual)
            {
                Iterator macIter = macAddresses.iterator();
                while(macIter.hasNext())
                {
                    String macLabel = ((String) macIter.next()).toLowerCase();
                    for(int i=0; i< MacAddressFinder.virtualMacPrefixes.length; i++)
                    {
                        if (macLabel.startsWith(MacAddressFinder.virtualMacPrefixes[i].replace('-', separator.charAt(0))))
                        {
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
