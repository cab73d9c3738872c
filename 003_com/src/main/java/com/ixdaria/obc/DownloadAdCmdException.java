/*
 * A checked exception; the no-argument form supplies a fixed default message.
 */
package com.ixdaria.obc;

public class DownloadAdCmdException extends Exception
{
    public DownloadAdCmdException()
    {
        super("Unspecified [DownloadAdCmd.Expt]");
    }

    public DownloadAdCmdException(String msg)
    {
        super(msg);
    }
}
