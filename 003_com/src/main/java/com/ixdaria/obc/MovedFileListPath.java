package com.ixdaria.obc;

public class MovedFileListPath extends MovedFileRecord2
{
    public MovedFileListPath(String backupSetDirectory, String volumeDir, String appName, String xdir, int volume, BackupContext context)
    {
        super (backupSetDirectory, volumeDir, appName, xdir, volume, context);
    }

    /**
     * Joins the moved file directory, "MovedFile.", the client suffix and the format suffix. No
     * separator is added between them.
     */
    public final String buildFileName()
    {
        StringBuffer sb = new StringBuffer();
        String workPath = sb.append(context.getPathConfig().getMovedFileDir()).append("MovedFile.").append(ClientInfo.FILE_SUFFIX).toString();

        sb = new StringBuffer();

        return (sb.append(workPath).append(getFormatSuffix()).toString());
    }
}
