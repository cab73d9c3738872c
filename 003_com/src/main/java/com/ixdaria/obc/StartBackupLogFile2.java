/*
 * Log writer for start-of-backup records, whose log file name is built from the context's backup
 * log directory.
 */
package com.ixdaria.obc;

public class StartBackupLogFile2 extends LogStartBackupRequest
{
    public StartBackupLogFile2(String logDir, String productName, String clientID, String jobID, int currentDeviceSize, BackupContext appContext) {
        super(logDir, productName, clientID, jobID, currentDeviceSize, appContext);
    }

    public final String getLogFileName()
    {
        // Name is backup log dir + "LogStartBackup." + the shared client log-name segment +
        // buildQueryString().
        return new StringBuffer().append(new StringBuffer().append(context.getInstance().getBackupLogDir()).append("LogStartBackup.").append(com.ixdaria.obc.ClientInfo.logNameSegment).toString()).append(buildQueryString()).toString();
    }
}
