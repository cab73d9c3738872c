/*
 * Backup request that names its log from the platform's Domino path, then "DeletedFile.", the file
 * suffix and the current date suffix.
 */
package com.ixdaria.backup;

public class DeletedFileCdpLog extends BackupRequest 
{
	public DeletedFileCdpLog(String sID, String pwd, String host, String root, int limit, ObcConfig ctx)
	{
		super(sID, pwd, host, root, limit, ctx);
	}

	public final String getLogFileName()
	{
		String name = new StringBuffer().append(config.getPlatform().getDominoPath()).append("DeletedFile.").append(AppConstants.FILE_SUFFIX).toString();
		return new StringBuffer().append(name).append(getDateSuffix()).toString();
	}
}
