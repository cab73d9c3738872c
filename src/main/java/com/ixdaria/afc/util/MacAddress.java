package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * The MAC addresses of this machine, as the finder for the platform lists them.
 */
public class MacAddress
{
    private final MacAddressFinder finder;

    private MacAddress(MacAddressFinder finder)
    {
        this.finder = finder;
    }

    public static MacAddress getInstance()
    {
        return new MacAddress(MacAddressFinder.create());
    }

    public ArrayList getMacAddress()
    {
        return finder.listMacAddresses();
    }
}
