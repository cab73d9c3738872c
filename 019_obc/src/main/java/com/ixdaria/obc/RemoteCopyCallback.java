/*
 * Callback contract invoked with a remote session and two path strings per copy.
 */
package com.ixdaria.obc;

public interface RemoteCopyCallback
{
    public abstract void handleCopy(RemoteAccess vmDb, String vmName, String file);
    
}
