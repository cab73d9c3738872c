package com.ixdaria.obc;

public class MovedFileRecord2 extends BackupBlock
{
    public MovedFileRecord2(String baseTime, String userName, String logFilePath, String clientPath,
        int currentYear, BackupContext context)
    {
        super(baseTime, userName, logFilePath, clientPath, currentYear, context);
    }

    public String getFileName()
    {
        return BackupContext.getInstance().getMovedFileDir() + "MovedFile." + LogFileNames.tag + getFileSuffix();
    }

    /** The file the request is written to; the subclasses build their own. */
    public String buildFileName()
    {
        return getFileName();
    }
}
