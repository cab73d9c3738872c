/*
 * Callback contract given a remote session and a VM file path; it may throw IOException.
 */
package com.ixdaria.obc;

import java.io.IOException;

public interface PathHandler
{
    public abstract void handlePath(RemoteAccess session, String vmFilePath) throws IOException;
}
