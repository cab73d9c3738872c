/*
 * A BackupRequest whose log file lives under the platform log path, named "DeletedFile." followed
 * by LogFileNames.INFIX and the inherited log suffix.
 */
package com.ixdaria.backup;

public class DeletedFileLogPath
	extends BackupRequest
{
	public DeletedFileLogPath( String productName, String productVersion, String templateDir,
		String rdir, int connectTimeout, ObcConfig config)
	{
		super( productName, productVersion, templateDir, rdir, connectTimeout, config);
	}

	public final String buildLogPath()
	{
		StringBuffer logPath = new StringBuffer();
		
		// The platform path is appended exactly as returned, so any separator must already end
		// getLogPath().
		logPath.append( config.getPlatform().getLogPath() ).append("DeletedFile.").append( LogFileNames.INFIX );
		logPath.append( getLogSuffix() );
		return logPath.toString();
	}

}
