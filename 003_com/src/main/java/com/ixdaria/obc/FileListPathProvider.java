/*
 * Builds the path of the GetFileList file from the file-list directory in the context's path
 * configuration.
 */
package com.ixdaria.obc;

/**
 * This class is responsible for providing the path to store the GetFileList file.
 */
public class FileListPathProvider
    extends FileListRequest
{
    public FileListPathProvider(String backupSetDirectory, String volumeDir, String appName, String xdir, int volume, BackupContext context)
    {
        super (backupSetDirectory, volumeDir, appName, xdir, volume, context);
    }

    public final String getFileListPath()
    {
        StringBuffer sb = new StringBuffer();
        // Joins the directory, "GetFileList.", the client file suffix and then the format suffix;
        // no separator is inserted, so the directory string must already end with one.
        String workPath = sb.append(context.getPathConfig().getFileListDir()).append("GetFileList.").append(ClientInfo.FILE_SUFFIX).toString();
        sb = new StringBuffer();
        return (sb.append(workPath).append(getFormatSuffix()).toString());
    }
}
