/*
 * Builds the local log-info file path as the configured base directory, then "LogInfo.", the log
 * type and the inherited file suffix.
 */
package com.ixdaria.obc;

public class LogInfoFile extends ServerLogInfoFile
{
    public LogInfoFile(String loginName, String password, String backupSetName, String backupJobName, String others, BackupContext backupContext)
    {
        super(loginName, password, backupSetName, backupJobName, others, backupContext);
    }

    public final String getLogPath() {
        StringBuffer path = new StringBuffer();
        // No separator is inserted, so the base directory string has to carry its own trailing
        // one.
        path.append(this.context.getConfig().getBaseDir());
        path.append("LogInfo.");
        path.append(LogConstants.LOG_TYPE);

        return path.toString() + getFileSuffix();
    }
}
