/*
 * Opens server data streams by entry id, either for the connected account or for a named user,
 * using credentials captured once at construction. The server address is read from config on each
 * call, so later credential changes are not seen but address changes are.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;

import java.io.InputStream;

/**
 *
 * <b>Server stream provider.</b>
 *
 */
public class ServerStreamProvider
{
    private String username;
    private String password;
    protected AppContext clientContext;

    public ServerStreamProvider(AppContext context)
    {
        clientContext = context;
        BackupSetConnection backupSetConnection = context.getConnection();
        username = backupSetConnection.getUsername();
        password = backupSetConnection.getPassword();
    }

    public InputStream openStream(String entryId)
    {
        return new GetStreamCmd(clientContext, username, password, entryId, clientContext.getConfig().getServerAddress()).execute();
    }

    public InputStream openStreamForUser(String userName, String entryId)
    {
        return new GetUserStreamCmd(clientContext, username, password, userName, entryId, clientContext.getConfig().getServerAddress()).execute();
    }
}
