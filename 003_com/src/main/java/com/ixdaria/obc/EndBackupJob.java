/*
 * An end-of-backup task whose log name is the default context's backup path, the file name
 * EndBackup with the log extension, then the query string built by the parent task.
 */
package com.ixdaria.obc;

public class EndBackupJob extends EndBackupTask
{
    public EndBackupJob(String jobStatus, String identityKey, String userHome, String basePath, int bytesBuffer, String accessKey, BackupContext backupContext)
    {
        super(jobStatus, identityKey, userHome, basePath, bytesBuffer, accessKey, backupContext);
    }

    public final String getLogName()
    {
        final StringBuffer nameBuffer = new StringBuffer();
        // The default context is used, not the one passed to the constructor, and no separator is
        // added, so any separator must already be part of the path.
        nameBuffer.append(BackupContext.getDefault().getBackupPath());
        nameBuffer.append("EndBackup.");
        nameBuffer.append(LogConstants.EXTENSION);
        final String newName = nameBuffer.toString();
        final StringBuffer resultBuffer = new StringBuffer();
        resultBuffer.append(newName);
        resultBuffer.append(buildQueryString());
        return resultBuffer.toString();
    }
}
