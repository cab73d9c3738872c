/*
 * Builds the trial-status request path from the branding base URL, a page using
 * ClientInfo.pageExtension, and version, OS name and IP address query parameters.
 */
package com.ixdaria.obc;

public class TrialCheckUrl extends AdTask
{
	public TrialCheckUrl(BackupContext context)
	{
		super(context);
	}

	public final String getRequestPath()
	{
		// Check New Trial Status
		String checkNewTrialUrl = new StringBuffer( context.getBranding().getBaseUrl()  ).append( "CheckNewTrialEnable." ).append(ClientInfo.pageExtension).toString();
		checkNewTrialUrl += new StringBuffer( "?" ).append( "ver=" ).append( "7.4" ).toString();
		// Only the OS name is URL-encoded; the IP address is appended exactly as getIpAddress
		// returns it.
		checkNewTrialUrl += new StringBuffer( "&os=" ).append( UrlCodec.encode(ClientInfo.osName) ).toString();
		checkNewTrialUrl += new StringBuffer( "&ip=" ).append( getIpAddress() ).toString();

		return checkNewTrialUrl;

	}
}
