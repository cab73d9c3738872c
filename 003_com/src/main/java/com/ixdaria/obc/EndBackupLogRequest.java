/*
 * Request that ends a backup log: it passes all its arguments to EndBackupTask and builds its log
 * name from the end-backup prefix, "EndBackup.", the log extension and the query string.
 */
package com.ixdaria.obc;

public class EndBackupLogRequest
        extends EndBackupTask {

    public EndBackupLogRequest(String host, String userName, String publicKey, String verificationKey, int logno, String sessionName, BackupContext context) {
        super(host, userName, publicKey, verificationKey, logno, sessionName, context);
    }

    public final String getLogName() {
        return (new StringBuffer()).append(BackupContext.getPaths().getEndBackupPrefix()).append("EndBackup.").append(LogConstants.EXTENSION).append(buildQueryString()).toString();
    }
}
