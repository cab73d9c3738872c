/*
 * File request for the CdpAddFile service: its URL is the platform's service path prefix, the
 * service name and the request extension, then the inherited query string.
 */
package com.ixdaria.backup;

public class CdpAddFileRequest extends CdpFileRequest
{
	private String pathOwner = "";

	public CdpAddFileRequest(String serverAddress,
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
		   .append("CdpAddFile.").append(AppConstants.REQUEST_EXT).toString();
		return uri + getQueryString();
	}

}
