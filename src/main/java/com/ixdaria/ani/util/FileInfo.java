package com.ixdaria.ani.util;

/**
 * A file entry read from the local file system, with its Unix permissions where it has them.
 */
public class FileInfo extends FileEntryBase
{
	protected String permission;

	public FileInfo( String sPath, boolean bIsDir, long lSize, long lLastModified, byte uLinkType, String sTargetPath, String sPermission )
	{
		super( sPath, bIsDir, !bIsDir && uLinkType != 34, lSize, lLastModified, uLinkType, lSize, sTargetPath );
		this.permission = sPermission;
	}

	/**
	 * A copy of the entry.
	 */
	public FileInfo( FileInfo info )
	{
		super( info.path, info.dir, info.file, info.size, info.lastModified, info.linkType, info.actualSize, info.targetPath );
		this.permission = info.permission;
	}

	public String getFilePermission()
	{
		return permission == null ? "" : permission;
	}
}
