/*
 * Log-start request block. getUrl joins the configured log-start path, "LogStartBackup.", the
 * client URL suffix and the inherited query string.
 */
package com.ixdaria.obc;

public class LogStartBackupBlock extends LogStartBackupRequest {
	public LogStartBackupBlock(String bsName, String bjName, 
	String version, String status, int remain, BackupContext user) {		
		super(bsName, bjName, version, status, remain, user);
		
	}
	
	public final String getUrl() {
		return new StringBuffer().append(BackupContext.getUrlConfig().getLogStartBackupPath()).append("LogStartBackup.").append(ClientInfo.urlSuffix).append(buildQueryString()).toString();
	}
}
