package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * Reads the MAC addresses with the WindowsMacAddressFinder.
 */
class WindowsMacAddressReader extends MacAddressReader
{
    public ArrayList getMacAddresses()
    {
        return new WindowsMacAddressFinder().listMacAddresses();
    }
}
