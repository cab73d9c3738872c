/*
 * File request whose log path is the platform's MAPI mail path, then "NewFile.", the file suffix
 * and the current date suffix.
 */
package com.ixdaria.backup;

public class NewFileLog2 extends CdpFileRequest 
{
	public NewFileLog2(String sID, String pwd, String host, String root, int limit, ObcConfig ctx)
	{
		super(sID, pwd, host, root, limit, ctx);
	}

	public final String getLogFileName()
	{
		String name = new StringBuffer().append(config.getPlatform().getMapiMailPath()).append("NewFile.").append(AppConstants.FILE_SUFFIX).toString();
		return new StringBuffer().append(name).append(getDateSuffix()).toString();
	}
}
