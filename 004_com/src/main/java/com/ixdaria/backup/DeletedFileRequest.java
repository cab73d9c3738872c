/*
 * Builds the DeletedFile service URL from the platform's delete path prefix, the request extension
 * and the inherited query string.
 */
package com.ixdaria.backup;

public class DeletedFileRequest extends BackupRequest
{
	public DeletedFileRequest(String serverAddress,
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
		String uri = new StringBuffer().append(config.getPlatform().getDeletePathPrefix())
		   .append("DeletedFile.").append(AppConstants.REQUEST_EXT).toString();
		return uri + getQueryString();
	}
}
