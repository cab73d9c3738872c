/*
 * Builds the copy-file request URL from the general service URL, "CopyFile." plus the servlet
 * suffix, and the inherited query string.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class CopyFileLogRequest extends ServerRequest
{
	public CopyFileLogRequest(String message, String version, String fromIp, String loginId, int maxEntry, AppContext appContext)
	{
		super(message, version, fromIp, loginId, maxEntry, appContext);
	}

	public final String getCopyFilePath()
	{
		StringBuffer param = new StringBuffer();
		// Uses getServiceUrl, not the CDP service URL used by the CDP request classes.
		param.append(AppContext.getInstance().getServiceUrl()).append("CopyFile.");
		param.append(Constants.SERVLET_SUFFIX);

		return param.toString() + getQueryString();
	}
}
