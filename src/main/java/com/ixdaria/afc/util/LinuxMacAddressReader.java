package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * Reads the MAC addresses with the UnixMacAddressFinder.
 */
class LinuxMacAddressReader extends MacAddressReader
{
    public ArrayList getMacAddresses()
    {
        return new UnixMacAddressFinder().listMacAddresses();
    }
}
