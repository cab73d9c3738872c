package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * Reads the MAC addresses with the MacOsMacAddressFinder.
 */
class MacOsMacAddressReader extends MacAddressReader
{
    public ArrayList getMacAddresses()
    {
        return new MacOsMacAddressFinder().listMacAddresses();
    }
}
