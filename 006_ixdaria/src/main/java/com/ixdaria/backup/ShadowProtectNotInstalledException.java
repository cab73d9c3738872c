/*
 * Signals that the backup tool is not running or not installed, with a default English message or
 * a caller-supplied message and cause.
 */
package com.ixdaria.backup;

public class ShadowProtectNotInstalledException extends ShadowProtectException

{
    public ShadowProtectNotInstalledException()
    {
        this("Shadow Protect is either not started or not installed on this computer.");
    }

    public ShadowProtectNotInstalledException(String msg)
    {
        super(msg);
    }

    public ShadowProtectNotInstalledException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
