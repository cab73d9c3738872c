/*
 * Names the end-of-backup request: the platform's backup path, the EndBackup page with the request
 * extension, then the string from getQueryString.
 */
package com.ixdaria.backup;

public class EndBackupRequest extends EndBackupCommand {
    public EndBackupRequest(String hostname, String username, String password,
            String backupSetId, int backupType, String backupSetName, ObcConfig _cfg) {
        super(hostname, username, password, backupSetId, backupType, backupSetName, _cfg);
    }

    public final String getCommandName() {
        return config.getPlatform().getBackupPath() + "EndBackup."
                + AppConstants.REQUEST_EXTENSION + getQueryString();
    }
}
