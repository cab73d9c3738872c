package com.ixdaria.obcs;

/**
 * Tells the server that a scheduled backup of a set was skipped because another one still ran.
 * The reply is "&lt;Reply&gt;&lt;OK/&gt;&lt;/Reply&gt;", gzip-compressed.
 */
public class SkipBackupLogRequest extends ServerRequest
{
	public SkipBackupLogRequest(String loginName, String password, String backupSetId, ProjectInfo projectInfo)
	{
		super("SkipBackupLog", loginName, password, projectInfo);
		addHeader("BACKUP_SET_ID", backupSetId);
	}
}
