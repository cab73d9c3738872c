/*
 * Builds the CopyFile service URL from the platform's copy path prefix rather than its service
 * prefix, followed by the request extension and the query string.
 */
package com.ixdaria.backup;

public class CopyFileRequest extends AbstractFileCommand
{
	public CopyFileRequest(String serverAddress,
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
		String uri = new StringBuffer().append(config.getPlatform().getCopyPathPrefix())
		   .append("CopyFile.").append(AppConstants.REQUEST_EXT).toString();
		return uri + getQueryString();
	}
}
