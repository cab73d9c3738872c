/*
 * Server log info file whose path is built from the context's log info directory.
 */
package com.ixdaria.obc;

public class LogInfoItem extends ServerLogInfoFile
{
    public LogInfoItem(String szRelativeName, String szFullPathName, String szPrefixPattern, String szSuffixPattern, String szType, BackupContext context)
    {
        super(szRelativeName, szFullPathName, szPrefixPattern, szSuffixPattern, szType, context);
    }

    public final String getLogPath()
    {
        // The directory is used without adding a separator, and the suffix goes last, after
        // "LogInfo." and FILE_EXTENSION.
        return new StringBuffer().append(context.getInstance().getLogInfoDir()).append("LogInfo.").append(LogConstants.FILE_EXTENSION).toString() + getSuffix();
    }

}
