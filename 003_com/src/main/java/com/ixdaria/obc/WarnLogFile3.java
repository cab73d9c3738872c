/*
 * Subclass of LogWarnCommand that passes its arguments straight up and names its request as the
 * base URL, "LogWarn.", the client request suffix and the inherited query string.
 */
package com.ixdaria.obc;

public class WarnLogFile3 extends LogWarnCommand
{
	public WarnLogFile3 (
			String encPwd, 
			String comment, 
			String bsName, 
			String bmrClientID, 
			String bmrToken, 
			BackupContext userConfig)
	{
		super (encPwd, comment, bsName, bmrClientID, bmrToken, userConfig);
	}

	public final String getLogName ()
	{
		return new StringBuffer ()
				.append (this.userConfig.getUrlConfig ().getBaseUrl ())
				.append ("LogWarn.")
				.append (ClientInfo.requestSuffix)
				.toString () + this.buildQueryString ();
	}
}
