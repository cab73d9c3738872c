/*
 * Builds the request URL for the CDP add-file service by joining the CDP service URL, the
 * "CdpAddFile." servlet name with its suffix, and the inherited query string.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class CdpAddFileRequest extends CdpRequest
{
	private String prefix;

	public CdpAddFileRequest(String message, String version, String fromIp, String loginId, int maxEntry, AppContext appContext)
	{
		super(message, version, fromIp, loginId, maxEntry, appContext);
		prefix = "";
	}

	public final String getCdpAddFilePath()
	{
		StringBuffer param = new StringBuffer();
		param.append(AppContext.getInstance().getCdpServiceUrl()).append("CdpAddFile.");
		param.append(Constants.SERVLET_SUFFIX);

		// The query string from the superclass is appended directly, with no separator added here.
		return param.toString() + getQueryString();
	}
}
