/*
 * Backup block whose request path targets the GetFileList resource under the instance's local base
 * path. The path is built as base path, then "GetFileList.", then the log file extension, then the
 * query string from the base class.
 */
package com.ixdaria.obc;

public class FileListRequest extends BackupBlock {

	public FileListRequest(String optionLine, String fileSelectionListPath,
		String dataAreaListPath, String extraPath1, int fileSelectionType,
		BackupContext context) {
		super(optionLine, fileSelectionListPath, dataAreaListPath, extraPath1,
			fileSelectionType, context);
	}

	/**
	 * Same as the six-argument constructor, but also passes a drive ID and a root path to the base
	 * block.
	 */
	public FileListRequest(String optionLine, String fileSelectionListPath,
		String dataAreaListPath, String extraPath1,
		int fileSelectionType, String driveID, String rootPath, BackupContext context) {
		super(optionLine, fileSelectionListPath, dataAreaListPath, extraPath1,
			fileSelectionType, driveID, rootPath, context);
	}

	public String getFileListPath() {
		return context.getInstance().getBasePath() + "GetFileList." +
			LogConstants.FILE_EXTENSION +
			buildQueryString();
	}

	/**
	 * Returns the fixed resource name rather than any request details.
	 */
	public final String toString() {
		return "GetFileList";
	}
}
