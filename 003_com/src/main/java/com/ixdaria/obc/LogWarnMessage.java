/*
 * Builds the log file path for a warning from the configured warning directory, the LogWarn.
 * prefix, the shared infix and getFileSuffix.
 */
package com.ixdaria.obc;

public class LogWarnMessage extends LogWarnCommand {

    public LogWarnMessage(String prefix, String subPrefix, String affixMessage, String messagePattern, String idealSpaceGetMessage, BackupContext backupContext) {
        super(prefix, subPrefix, affixMessage, messagePattern, idealSpaceGetMessage, backupContext);
    }

    public final String getLogFileName() {
        return BackupContext.getConfig().getLogWarnDir() + "LogWarn." + LogConstants.FILE_INFIX + getFileSuffix();
    }
}
