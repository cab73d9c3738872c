/*
 * An UpdatedFileLog that writes its log under the platform root path, named "UpdatedFile." plus
 * LogFileNames.INFIX and the inherited log suffix.
 */
package com.ixdaria.backup;

public class UpdatedFilePath extends UpdatedFileLog 
{
	
	public UpdatedFilePath( String productName, String productVersion, String templateDir,
		String rdir, int connectTimeout, ObcConfig config)
	{
		super( productName, productVersion, templateDir, rdir, connectTimeout, config );
	}
	
	public final String buildLogPath()
	{
		StringBuffer logPath = new StringBuffer();
		// The root path is appended as returned, with no separator inserted before the file name.
		logPath.append( config.getPlatform().getRootPath() ).append("UpdatedFile.").append( LogFileNames.INFIX );
		logPath.append( getLogSuffix() );
		return logPath.toString();
	}
}
