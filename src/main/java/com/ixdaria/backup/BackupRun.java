package com.ixdaria.backup;

/**
 * One run of a database backup set, handed to both the spooling and the uploading worker: its
 * time stamp, its backup type, and whether its spooling has ended.
 */
class BackupRun
{
    private final DbBackupSetScheduler owner;
    private final String timestamp;
    private final String backupType;
    private boolean spooled = false;

    BackupRun(DbBackupSetScheduler owner, String timestamp, String backupType)
    {
        this.owner = owner;
        this.timestamp = timestamp;
        this.backupType = backupType;
    }

    final String getTimestamp()
    {
        return timestamp;
    }

    final String getBackupType()
    {
        return backupType;
    }

    final synchronized void spoolFinished()
    {
        spooled = true;
        notifyAll();
    }

    final synchronized void waitForSpool() throws InterruptedException
    {
        while (!spooled)
            wait();
    }
}
