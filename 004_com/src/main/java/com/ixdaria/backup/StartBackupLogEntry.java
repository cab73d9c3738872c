/*
 * Start-of-backup log request whose URL joins the platform's base URL, the LogStartBackup page
 * with RequestPaths.EXTENSION, and the inherited query string.
 */
package com.ixdaria.backup;

public class StartBackupLogEntry extends StartBackupLog2 {
	public StartBackupLogEntry(String backupSetId, String jobId, String logPath, String requestUrl, int logRepos, ObcConfig config) {
		super(backupSetId, jobId, logPath, requestUrl, logRepos, config);
	}

	public final String getRequestUrl() {
		return ObcConfig.getPlatform().getBaseUrl() + "LogStartBackup." + RequestPaths.EXTENSION + getQueryString();
	}
}
