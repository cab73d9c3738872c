/*
 * A VDDK exception subtype carrying a message and, optionally, the underlying cause.
 */
package com.ixdaria.afc.vmware.vddk;

public class VddkFailureException extends VddkException
{
    public VddkFailureException(String msg)
    {
        super(msg);
    }

    public VddkFailureException(String msg, Exception e)
    {
        super(msg, e);
    }
}
