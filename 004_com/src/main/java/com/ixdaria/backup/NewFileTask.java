/*
 * New-file request that passes its proxy, server, port and context to the superclass and builds
 * the path of its file.
 */
package com.ixdaria.backup;

public class NewFileTask extends CdpFileRequest
{
    public NewFileTask(String proxyServer,
                       String proxyUsername,
                       String proxyPassword,
                       String cdpServerName,
                       int port,
                       ObcConfig context)
    {
        super(proxyServer, proxyUsername, proxyPassword, cdpServerName, port, context);
    }

    public final String buildNewFileName()
    {
        // Concatenates the platform's new-file directory, "NewFile.", the shared prefix and the
        // file suffix with no separators added between them.
        return new StringBuffer().append(config.getPlatform().getNewFileDir())
                   .append("NewFile.")
                   .append(AppConstants.PREFIX)
                   .append(getFileSuffix())
                   .toString();
    }
}  // end of class NewFileTask
