/*
 * Subclass of LogErrorItem that passes its arguments straight up and names its request as the
 * error URL, "LogError.", the client request suffix and the inherited query string.
 */
package com.ixdaria.obc;

public class ErrorLogFile2 extends LogErrorItem
{
	public ErrorLogFile2 (
			String uid, 
			String errorCode, 
			String description, 
			String encPwd, 
			String errorType, 
			BackupContext userConfig)
	{
		super (uid, errorCode, description, encPwd, errorType, userConfig);
	}

	public final String getLogName ()
	{
		return new StringBuffer ()
				.append (this.userConfig.getUrlConfig ().getErrorUrl ())
				.append ("LogError.")
				.append (ClientInfo.requestSuffix)
				.toString () + this.buildQueryString ();
	}
}
