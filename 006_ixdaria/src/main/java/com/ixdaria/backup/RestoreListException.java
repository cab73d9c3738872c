/*
 * Checked exception for list replies with an unexpected XML tag, or with a fixed default message.
 */
package com.ixdaria.backup;

public class RestoreListException extends Exception
{
    public RestoreListException()
    {
        super("Unspecified [RestoreListCmd.Expt]");
    }
    public RestoreListException(String msg)
    {
        super(msg);
    }
}
