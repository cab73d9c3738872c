package com.ixdaria.backup;

import com.ixdaria.obc.core.BackupContext;

/**
 * Utility class for updating the server address information
 * kept in the backup context.
 */
public class ServerInfoUpdater
{
    /**
     * Update the server address information that will be used by the client
     * to connect to the backup server. When no login is given, or the lookup
     * fails, the address from the configuration is used.
     *
     * @param context The backup context information.
     */
    public static final void updateServerAddress(BackupContext context, String username, String password)
    {
        ConfigurationFile config = context.getConfiguration();
        String httpScheme = config.getProtocol();
        String serverAndPort = config.getHost();
        // The default port follows the scheme: 443 for "https" and 80 otherwise. A ":port" suffix
        // overrides it, so "host:8080" gives host "host" and port 8080. A non-numeric suffix
        // throws NumberFormatException out of this method.
        int port = 80;
        if ("https".equals(httpScheme))
            port = 443;
        int pos = serverAndPort.indexOf( ":" );
        String httpHost = serverAndPort;
        if (pos != -1)
        {
            port = Integer.parseInt(serverAndPort.substring(pos + 1));
            httpHost = serverAndPort.substring(0, pos);
        }

        ServerInfo serverInfo = context.getServerInfo();
        if (serverInfo == null)
            serverInfo = new ServerInfo("", "", "", "", "", "");

        // The server is queried only when both username and password are given. Any failure falls
        // back to the configured scheme, host and port, so the stored info is always filled in.
        if ((username != null) && (password != null))
        {
            // update server backup configuration with latest value
            try
            {
                ServerConnection serverConnection =
                    ServerConnection.connect(username, password, httpScheme, httpHost, port);
                String newScheme = serverConnection.getProtocol();
                String newHost = serverConnection.getHost();
                String newPort = Long.toString(serverConnection.getPort());
                serverInfo.setProtocol( newScheme );
                serverInfo.setHost( newHost );
                serverInfo.setPort( newPort );
            }
            catch (Exception e)
            {
                serverInfo.setProtocol( httpScheme );
                serverInfo.setHost( httpHost );
                serverInfo.setPort( Integer.toString( port ));
            }
        }
        else
        {
            serverInfo.setProtocol( httpScheme );
            serverInfo.setHost( httpHost );
            serverInfo.setPort( Integer.toString( port ));
        }

        // Runs on every path, before the result is stored in the context.
        ResourceReleaser.release();
        context.setServerInfo(serverInfo);
    }

}//End of ServerInfoUpdater
