package com.ixdaria.backup;

/**
 * One entry of a restore file list: a folder (Y="T") or a set of files (Y="F"), as
 * FileListHandler adds them under a RestoreNode.
 */
public class RestoreResponseHandlerBase
{
	private String path = "";

	private String isFileStr = "";

	public RestoreResponseHandlerBase()
	{
	}

	public RestoreResponseHandlerBase(String path, String type, String msgId, String msgFrom, String msgTo,
		String msgSubject, String msgReceivedDate, String msgSentDate, String msgFullPath, String eventType,
		long addOnSize, String isFileStr)
	{
		this.path = path;
		this.isFileStr = isFileStr;
	}

	public String getPath()
	{
		return path;
	}

	/**
	 * Only "T" marks a folder.
	 */
	public boolean isFile()
	{
		return !"T".equals(isFileStr);
	}
}
