/*
 * Log writer for warning records, whose log file is placed in the context's warning log directory.
 */
package com.ixdaria.obc;

public class WarnLogFile2 extends LogWarnCommand
{
    public WarnLogFile2(String logDir, String productName, String clientID, String jobID, String backupType, BackupContext appContext) {
        super(logDir, productName, clientID, jobID, backupType, appContext);
    }

    public final String getLogFileName()
    {
        // Name is warn log dir + "LogWarn." + the shared client log-name segment +
        // buildQueryString().
        return new StringBuffer().append(new StringBuffer().append(context.getInstance().getWarnLogDir()).append("LogWarn.").append(com.ixdaria.obc.ClientInfo.logNameSegment).toString()).append(buildQueryString()).toString();
    }
}
