/*
 * Passes all constructor arguments unchanged to LogWarnCommand. It names its log file from the
 * context's current log prefix, "LogWarn.", the log extension and the inherited file suffix.
 */
package com.ixdaria.obc;

public class LogWarnFile extends LogWarnCommand
{
    public LogWarnFile(String accountName, String command, String logContent, String logLevel,
                       String logLevel2, BackupContext context)
    {
        super(accountName, command, logContent, logLevel, logLevel2, context);
    }

    public final String getLogFileName()
    {
        StringBuffer logFileName = new StringBuffer();
        logFileName.append(context.getCurrent().getLogPrefix()).append("LogWarn." + LogConstants.LOG_EXTENSION);
        return logFileName.toString() + getFileSuffix();
    }
}
