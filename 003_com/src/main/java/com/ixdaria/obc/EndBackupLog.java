/*
 * Backup task whose log file name is the current work directory, then "EndBackup.",
 * LogConstants.NAME_TAG and the suffix from getNameSuffix.
 */
package com.ixdaria.obc;

public class EndBackupLog extends EndBackupTask {
	public EndBackupLog(String dataType, String dataId, String logDate, String rootPath, int runMode, String messageId, BackupContext context) {
		super(dataType, dataId, logDate, rootPath, runMode, messageId, context);
	}

	public final String getFileName() {
		return context.getCurrent().getWorkDir() + "EndBackup." + LogConstants.NAME_TAG + getNameSuffix();
	}

}
