/*
 * Request that logs the start of a backup, with its path built from the backup prefix,
 * "LogStartBackup.", the log extension and the query string.
 */
package com.ixdaria.obc;

public class LogStartBackupRequest
        extends BackupBlock {

    public LogStartBackupRequest(String host, String userName, String publicKey, String verificationKey, int logno, BackupContext context) {
        super(host, userName, publicKey, verificationKey, logno, context);
    }

    public String getRequestPath() {
        return (new StringBuffer()).append(BackupContext.getPaths().getBackupPrefix()).append("LogStartBackup.").append(LogConstants.EXTENSION).append(buildQueryString()).toString();
    }
}
