/*
 * Checked exception for guest VM failures, with an optional wrapped cause.
 */
package com.ixdaria.obc;

public class GuestVmException extends Exception 
{
    public GuestVmException(String msg) 
    {
        super(msg);
    }

    public GuestVmException(String msg, Throwable cause) 
    {
        super(msg, cause);
    }
}
