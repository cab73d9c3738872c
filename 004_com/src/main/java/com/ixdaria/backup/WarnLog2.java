/*
 * Builds the warning-log request: arguments pass to LogWarnRequest, and the URL joins the
 * platform's warn-log prefix, "LogWarn.", the shared suffix and the query string.
 */
package com.ixdaria.backup;

public class WarnLog2 extends LogWarnRequest
{
	public WarnLog2(String addr, String loginName, String pwd, String bsetID, String msg, ObcConfig config)
	{
		super(addr, loginName, pwd, bsetID, msg, config);
	}

	public final String getRequestUrl()
	{
		return config.getPlatform().getWarnLogPrefix() + "LogWarn." + AppConstants.suffix + buildQueryString();
	}
}
