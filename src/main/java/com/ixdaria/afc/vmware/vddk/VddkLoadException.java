package com.ixdaria.afc.vmware.vddk;

/**
 * The VDDK native libraries could not be found or loaded.
 */
public class VddkLoadException extends Exception
{
    public VddkLoadException(String message)
    {
        super(message);
    }
}
