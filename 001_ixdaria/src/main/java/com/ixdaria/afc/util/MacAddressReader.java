/*
 * Chooses a MAC address reader for the running platform; each subclass returns the host's
 * addresses as a list from getMacAddresses.
 */
package com.ixdaria.afc.util;

import com.ixdaria.backup.SystemFlags;

import java.util.ArrayList;

public abstract class MacAddressReader
{

    static final String[] ifconfigPaths = { "/sbin/ifconfig", "/usr/sbin/ifconfig", "/usr/local/sbin/ifconfig" };

    static final String[] blankValues = { "", "", "" };

    /**
     * Reads the mac addresses on this computer and returns them.
     */
    public abstract ArrayList getMacAddresses();

    /**
     * Factory method that creates subclass appropriate for this platform.
     */
    public static MacAddressReader createForPlatform() throws Exception
    {
        // Order matters here. Sun OS or Unix is tested before Linux, so a platform flagged as both
        // Unix and Linux gets UnixMacAddressReader. A platform that matches no branch throws a
        // plain Exception.
        if (SystemFlags.isWindows)
        {
            return new WindowsMacAddressReader();
        }
        else if (SystemFlags.isSunOS || SystemFlags.isUnix)
        	{
            return new UnixMacAddressReader();
        	}
        else if (SystemFlags.isLinux)
        {
            return new LinuxMacAddressReader();
        }
        else if (SystemFlags.isMac)
        {
            return new MacOsMacAddressReader();
        }
        else
        {
            throw new Exception("Platform not supported");
        }
    }

}
