package com.ixdaria.backup;

/**
 * Exception indicating that an error has occurred while backing up a VM
 */
public class VmException
    extends Exception
{
    /**
     * Checked exception that carries only a message, with no cause.
     */
    public VmException(String message)
    {
        super(message);
    }

}
