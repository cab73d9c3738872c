/*
 * Extends StartBackupLog2 only to place its log under the platform's CDP log path, named
 * "CdpLogStartBackup." plus LogFileNames.INFIX plus the inherited log suffix.
 */
package com.ixdaria.backup;

public class CdpLogStartBackupPath extends StartBackupLog2
{
	public CdpLogStartBackupPath( String productName, String productVersion, String templateDir,
		String rdir, int connectTimeout, ObcConfig config)
	{
		super( productName, productVersion, templateDir, rdir, connectTimeout, config );
	}

	public final String buildLogPath()
	{
		StringBuffer logPath = new StringBuffer();
		// The inherited config's platform supplies the directory part, which is appended exactly
		// as returned with no separator added.
		logPath.append( config.getPlatform().getCdpLogPath() ).append("CdpLogStartBackup.").append( LogFileNames.INFIX );
		logPath.append( getLogSuffix() );
		return logPath.toString();
	}

}
