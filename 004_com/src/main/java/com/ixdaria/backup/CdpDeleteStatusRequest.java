/*
 * Server command for the CdpGetDeleteDirectoryStatus service: its URL is the platform's service
 * path prefix, the service name with the request extension, then the inherited query string.
 */
package com.ixdaria.backup;

public class CdpDeleteStatusRequest extends AbstractServerCommand
{
	public CdpDeleteStatusRequest(String serverAddress,
		String userId,
		String password,
		String compressionType,
		int encryptionType,
		ObcConfig config)
	{
		super(serverAddress, userId, password, compressionType, encryptionType, config);
	}

	public final String getRequestUrl()
	{
		String uri = new StringBuffer().append(config.getPlatform().getServicePathPrefix())
		   .append("CdpGetDeleteDirectoryStatus.").append(AppConstants.REQUEST_EXT).toString();
		return uri + getQueryString();
	}
}
