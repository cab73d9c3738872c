/*
 * Names the server address of the UpdatedFile request; the login, set, job and sequence number are
 * passed to the parent command.
 */
package com.ixdaria.backup;

/**
 * The updated-file entries of a backup job (UpdatedFile request).
 */
public class UpdatedFileRequest extends AbstractServerCommand
{
	public UpdatedFileRequest(String loginName, String password, String backupSet, String backupJob, int seq, ObcConfig config)
	{
		super(loginName, password, backupSet, backupJob, seq, config);
	}

	public String getRequestUrl()
	{
		// Uses the platform's file path, not its service path.
		return config.getPlatform().getFilePath() + "UpdatedFile." + AppConstants.REQUEST_EXT + getQueryString();
	}
}
