/*
 * New-file request block. getUrl joins the configured new-file path, "NewFile.", the client URL
 * suffix and the inherited query string.
 */
package com.ixdaria.obc;

public class NewFileBlock extends NewFileItemBase
{
	public NewFileBlock(String loginName, String password, String backupSetName, String backupJobName, int seq, BackupContext user)
	{
		super(loginName, password, backupSetName, backupJobName, seq, user);
	}
	
	public final String getUrl()
	{
		return new StringBuffer().append(BackupContext.getUrlConfig().getNewFilePath()).append("NewFile.").append(ClientInfo.urlSuffix).append(buildQueryString()).toString();
	}
}
