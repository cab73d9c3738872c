package com.ixdaria.obc;

/**
 * This class is responsible for providing the path to store the LogWarn file.
 */
public class LogWarnPath extends LogWarnCommand
{
    public LogWarnPath(String backupSetDirectory, String volumeDir, String appName, String xdir,
    String dataAreaSize, BackupContext context)
    {
        super (backupSetDirectory, volumeDir, appName, xdir, dataAreaSize, context);
    }

    /**
     * Joins the LogWarn directory, "LogWarn.", the client suffix and the format suffix. No
     * separator is added, so the directory value must carry its own.
     */
    public final String getLogFileName()
    {
        StringBuffer sb = new StringBuffer();
        String workPath = sb.append(context.getPathConfig().getLogWarnDir()).append("LogWarn.").append(ClientInfo.FILE_SUFFIX).toString();

        sb = new StringBuffer();

        return (sb.append(workPath).append(getFormatSuffix()).toString());
    }
}
