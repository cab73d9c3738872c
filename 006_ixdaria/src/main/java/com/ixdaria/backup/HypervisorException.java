package com.ixdaria.backup;

/**
 * Exception indicating that an error has occurred with a hypervisor
 */
public class HypervisorException
    extends Exception
{
    /**
     * Checked exception that carries only a message, with no cause.
     */
    public HypervisorException(String message)
    {
        super(message);
    }

}
