package com.ixdaria.backup;

/**
 * request to get a list of files in a backup set.
 */
public class FileListRequest extends FileListRequestBase
{

	public FileListRequest(String _displayName, String _user, String _password, String _backupSetID, int _timeout, ObcConfig _obcConfig)
	{
		super(_displayName, _user, _password, _backupSetID, _timeout, _obcConfig);
	}

	/**
	 * Returns the URL of the file list request.
	 */
	public final String getFileListUrl()
	{
		// The URL is the platform prefix, then "GetFileList." with the page extension, then the
		// inherited query string.
		return (new StringBuffer()).append(ObcConfig.getPlatform().getUrlPrefix()).append("GetFileList." + AppConstants.PAGE_EXTENSION).toString() + getQueryString();
	}
}
