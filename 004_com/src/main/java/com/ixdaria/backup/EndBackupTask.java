/*
 * End-of-backup command that passes its proxy, server, port, encryption password and context to
 * the superclass and only supplies the path of its command file.
 */
package com.ixdaria.backup;

public class EndBackupTask extends EndBackupCommand
{
    public EndBackupTask(String proxyServer,
                         String proxyUsername,
                         String proxyPassword,
                         String cdpServerName,
                         int port,
                         String encryptionpwd,
                         ObcConfig context)
    {
        super(proxyServer, proxyUsername, proxyPassword, cdpServerName,
              port, encryptionpwd, context);
    }

    public final String getCommandName()
    {
        // Concatenates the platform's command directory, "EndBackup.", the shared prefix constant
        // and the superclass's file suffix with no separators added, so any path separator must
        // already be part of the directory string.
        return new StringBuffer().append(config.getPlatform().getCommandDir())
                   .append("EndBackup.")
                   .append(AppConstants.PREFIX)
                   .append(getFileSuffix())
                   .toString();
    }
}  // end of class EndBackupTask
