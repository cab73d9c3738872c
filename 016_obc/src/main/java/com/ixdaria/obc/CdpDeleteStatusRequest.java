/*
 * Builds the request URL that queries delete-directory status: the CDP service URL,
 * "CdpGetDeleteDirectoryStatus." plus servlet suffix, then the inherited query string.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;

public class CdpDeleteStatusRequest extends CdpQueryRequest
{
	public CdpDeleteStatusRequest(String message, String version, String fromIp, String loginId, int maxEntry, AppContext appContext)
	{
		super(message, version, fromIp, loginId, maxEntry, appContext);
	}

	public final String getCdpDeleteStatusPath()
	{
		StringBuffer param = new StringBuffer();
		// The base URL comes from AppContext.getInstance(), not from the appContext passed to the
		// constructor.
		param.append(AppContext.getInstance().getCdpServiceUrl()).append("CdpGetDeleteDirectoryStatus.");
		param.append(Constants.SERVLET_SUFFIX);

		return param.toString() + getQueryString();
	}
}
