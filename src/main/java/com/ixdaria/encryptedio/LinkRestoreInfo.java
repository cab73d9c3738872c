package com.ixdaria.encryptedio;

/**
 * What applying a restored file's permissions needs: its path in the backup, the path it was
 * restored to and the permission record kept with the backup.
 */
public class LinkRestoreInfo
{
	private final String sourcePath;
	private final String targetPath;
	private final String permissionInfo;

	public LinkRestoreInfo(String sourcePath, String targetPath, String permissionInfo)
	{
		this.sourcePath = sourcePath;
		this.targetPath = targetPath;
		this.permissionInfo = permissionInfo;
	}

	public String getSourcePath()
	{
		return sourcePath;
	}

	public String getTargetPath()
	{
		return targetPath;
	}

	public String getPermissionInfo()
	{
		return permissionInfo;
	}

	/** The path the file was restored to (same as getTargetPath). */
	public String getRestorePath()
	{
		return targetPath;
	}

	/** The permission record (same as getPermissionInfo). */
	public String getAttributes()
	{
		return permissionInfo;
	}
}
