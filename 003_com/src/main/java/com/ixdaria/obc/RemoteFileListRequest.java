/*
 * File list request that targets the GetFileList resource under the instance's remote base path
 * instead of the local one.
 */
package com.ixdaria.obc;

public class RemoteFileListRequest extends FileListRequest {

	public RemoteFileListRequest(String optionLine,
		String fileSelectionListPath, String dataAreaListPath,
		String extraPath1, int fileSelectionType, BackupContext context) {
		super(optionLine, fileSelectionListPath, dataAreaListPath, extraPath1,
			fileSelectionType, context);
	}

	/**
	 * Built like the parent's path, with the same resource name, extension and query string, but
	 * with the remote base.
	 */
	public final String getFileListPath() {
		return context.getInstance().
			getRemoteBasePath() + "GetFileList." +
			LogConstants.FILE_EXTENSION +
			buildQueryString();
	}
}
