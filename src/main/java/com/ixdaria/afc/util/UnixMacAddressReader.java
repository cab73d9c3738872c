package com.ixdaria.afc.util;

import java.util.ArrayList;

/**
 * Reads the MAC addresses with the ArpMacAddressFinder.
 */
class UnixMacAddressReader extends MacAddressReader
{
    public ArrayList getMacAddresses()
    {
        return new ArpMacAddressFinder().listMacAddresses();
    }
}
