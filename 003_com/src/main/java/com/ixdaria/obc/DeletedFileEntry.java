/*
 * Thin subclass that passes every constructor argument to DeletedFileTask and builds its log name
 * from the configured log path, "DeletedFile.", the log type and the query string.
 */
package com.ixdaria.obc;

/**	
 * Deleted file entry class.
 */

public class DeletedFileEntry extends DeletedFileTask {
	
	public DeletedFileEntry(String pid, String userName, String backupSetID, String encryptionKey, int processType, BackupContext context) {
		super (pid,userName,backupSetID,encryptionKey,processType,context);
	}
	
	/**
	 * Returns the log file
	 */
  public final String getLogName() {
    return new StringBuffer().append(BackupContext.getConfig().getLogPath()).append("DeletedFile.").append(LogConstants.logType).append(getQueryString()).toString();
  }	
  
}
