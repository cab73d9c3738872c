/*
 * Subclass of BackupBlock that passes its arguments straight up and only adds its request name:
 * the base URL, then "CopyFile.", the client request suffix and the inherited query string.
 */
package com.ixdaria.obc;

public class CopyFileLogFile extends BackupBlock
{
	public CopyFileLogFile (
			String comment, 
			String bsName, 
			String zipPwd, 
			String encPwd, 
			int entryCount, 
			BackupContext userConfig)
	{
		super (comment, bsName, zipPwd, encPwd, entryCount, userConfig);
	}

	public final String getLogName ()
	{
		return new StringBuffer ()
				.append (this.userConfig.getUrlConfig ().getBaseUrl ())
				.append ("CopyFile.")
				.append (ClientInfo.requestSuffix)
				.toString () + this.buildQueryString ();
	}
}
