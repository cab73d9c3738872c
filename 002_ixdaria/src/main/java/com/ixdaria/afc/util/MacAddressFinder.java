package com.ixdaria.afc.util;

import com.ixdaria.encryptedio.Config;

import java.util.ArrayList;

/**
 * Class to find the MAC address(es) of a machine.
 */
public abstract class MacAddressFinder
{
    /**
     * Checked in order, and the first existing path is used. If none exists, the bare "ifconfig"
     * is run.
     */
    static final String [] ifconfigPaths = new String[]{"/sbin/ifconfig", "/usr/sbin/ifconfig", "/usr/local/sbin/ifconfig"};

    /**
     * Lower-case, dash-separated prefixes. The finders swap the dash for the separator seen in the
     * command output.
     */
    static final String [] virtualMacPrefixes = new String [] {"00-50-56", "00-0c-29", "00-18-51"};

    /**
     * Returns the MAC addresses for the machine.
     *
     * @return List of addresses or latest known list (never null)
     */
    abstract public ArrayList listMacAddresses();

    /**
     * Creates an appropriate MAC address finder.
     */
    public static MacAddressFinder create()
    {
        // The first matching platform flag decides the finder. Any other platform gets an
        // Exception, thrown unchecked.
        try
        {
            if (Config.isWindows)
            {
                return new WindowsMacAddressFinder();
            }
            else if (Config.isSolaris || Config.isOpenSolaris)
            {
                return new ArpMacAddressFinder();
            }
            else if (Config.isLinux)
            {
                return new UnixMacAddressFinder();
            }
            else if (Config.isMac)
            {
                return new MacOsMacAddressFinder();
            }
            throw new Exception("Platform not supported");
        }
        catch (Throwable t)
        {
            // Any Throwable from the constructors is rethrown unchanged, without wrapping.
            throw rethrow(t);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
