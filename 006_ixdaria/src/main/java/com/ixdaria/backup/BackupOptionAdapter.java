/*
 * Adapts an ExchangeDatabaseRestore instance to the BackupOption callback type of
 * MSExchangeBackupManager, so the manager can drive backups and ask for paths through it. Most
 * callbacks forward to static helpers on ExchangeDatabaseRestore that take the wrapped instance as
 * their first argument. The last three callbacks call instance getters instead. doTruncateLogs
 * answers on its own. The adapter keeps no state besides the wrapped reference.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MSExchangeBackupManager;

class BackupOptionAdapter extends MSExchangeBackupManager.BackupOption{
	
	/**
	 * Set once in the constructor and passed unchanged to every forwarding call, so each answer
	 * reflects that instance's current state.
	 */
	private final ExchangeDatabaseRestore backupManager;
	
	BackupOptionAdapter(ExchangeDatabaseRestore aInstance) {
		backupManager = aInstance;
	}

    public boolean doBackup(String aInstanceName) {
        // The single-name form forwards only the instance name; the overload below identifies the
        // target by storage group, database, log directory and drive.
        return ExchangeDatabaseRestore.runBackup(backupManager, aInstanceName);
    }

    public boolean doBackup(String aStorageGroupName, String aDatabaseName, String aLogDirectory, String aDrive) {        
        return ExchangeDatabaseRestore.runBackup(backupManager, aStorageGroupName, aDatabaseName, aLogDirectory, aDrive);
    }

    public boolean doTruncateLogs() {
        // Returns false unconditionally and never consults the wrapped instance.
        return false;
    }

    public boolean isInterrupted() {
        // Read on every call without caching, so a cancellation made mid-backup is seen the next
        // time the manager polls.
        return ExchangeDatabaseRestore.isCancelled(backupManager);
    }
    
    @Override
    public String getBackupFilePath(String aStorageGroupName, String aDatabaseName, String aMailboxName, String aLogDirectory, String aDrive, String aPath) {
        // This six-argument overload forwards to buildBackupFilePath, while the four-argument one
        // below forwards to the separately named buildBackupPath.
        return ExchangeDatabaseRestore.buildBackupFilePath(backupManager, aStorageGroupName, aDatabaseName, aMailboxName, aLogDirectory, aDrive, aPath);
    }

    @Override
    public String getBackupFilePath(String aDatabaseName, String aMailboxName, String aPath, String aVersion) {
        return ExchangeDatabaseRestore.buildBackupPath(backupManager, aDatabaseName, aMailboxName, aPath, aVersion);
    }
    
    public String getGUIDFilePath(String aStorageGroupGUID) {
        return ExchangeDatabaseRestore.buildGuidFilePath(backupManager, aStorageGroupGUID);
    }
    
    public String getBackupFilePath(String aDatabaseName, String aPath) {
        return ExchangeDatabaseRestore.buildBackupFilePath(backupManager, aDatabaseName, aPath);
    }
    
    public boolean isComponentSelected(String aDatabaseName) {
        return ExchangeDatabaseRestore.isComponentSelected(backupManager, aDatabaseName);
    }
    
    public String getShadowCopyXMLPath(String aDrive) {
        // The last three callbacks use instance getters on the wrapped object rather than the
        // static helpers used above.
        return backupManager.getShadowCopyXmlPath(aDrive);
    }    

    public String getWorkingDir(String aDrive) {
        return backupManager.getWorkingDirectory(aDrive);
    }

    public int getBackupType() {
        return backupManager.getBackupType();
    }  
}
