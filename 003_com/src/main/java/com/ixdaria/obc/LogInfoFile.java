package com.ixdaria.obc;

public class LogInfoFile extends ServerLogInfoFile
{
    public LogInfoFile(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, BackupContext paramBackupContext)
    {
        super(paramString1, paramString2, paramString3, paramString4, paramString5, paramBackupContext);
    }

    /**
     * Builds baseDir + "LogInfo." + LOG_TYPE + suffix. No separator is added, so baseDir must
     * already end with one.
     */
    public final String getLogPath() {
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer.append(this.context.getConfig().getBaseDir());
        localStringBuffer.append("LogInfo.");
        localStringBuffer.append(LogConstants.LOG_TYPE);

        return localStringBuffer.toString() + getFileSuffix();
    }
}
