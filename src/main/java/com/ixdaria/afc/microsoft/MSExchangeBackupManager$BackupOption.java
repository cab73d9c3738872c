package com.ixdaria.afc.microsoft;

/**
 * Callbacks the native Exchange backup calls while it runs: which components to take, where each
 * backup file goes and whether to stop.
 */
public abstract class MSExchangeBackupManager$BackupOption
{
    public abstract boolean doBackup(String name);

    public abstract boolean doBackup(String storageGroup, String organization, String server, String database);

    public abstract boolean doTruncateLogs();

    public abstract boolean isInterrupted();

    public abstract String getBackupFilePath(String storageGroup, String organization, String server, String database, String filename, String ext);

    public abstract String getBackupFilePath(String storageGroup, String organization, String server, String database);

    public abstract String getGUIDFilePath(String storageGroup);

    public abstract String getBackupFilePath(String storageGroup, String organization);

    public abstract boolean isComponentSelected(String path);

    public abstract String getShadowCopyXMLPath(String dir);

    public abstract String getWorkingDir(String dir);

    public abstract int getBackupType();
}
