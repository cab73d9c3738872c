package com.ixdaria.obc;

public class EndBackupFile extends EndBackupTask
{

    /**
     * Constructor
     * @param backupSetName String
     * @param accountName String
     * @param backupType String
     * @param tempDirectory String
     * @param backupTimeType int
     * @param timeStamp String
     * @param context BackupContext
     */
    public EndBackupFile(String backupSetName, String accountName, String backupType, String tempDirectory, int backupTimeType, String timeStamp, BackupContext context)
    {
        super(backupSetName, accountName, backupType, tempDirectory, backupTimeType, timeStamp, context);
    }

    /**
     * Returns the EndBackupFile log name
     */
    public final String getLogFileName()
    {
        StringBuffer logName = new StringBuffer();
        logName.append(context.getCurrent().getLogPrefix()).append("EndBackup." + LogConstants.LOG_EXTENSION);
        return logName.toString() + getFileSuffix();
    }

}
