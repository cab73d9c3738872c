package com.ixdaria.ani.util;

/**
 * A file entry read through the native file calls, which follow or keep links as asked. The
 * backup may keep the encrypted form of its content with it.
 */
public class NativeFile extends FileInfo
{
	/** The target of the link, the path itself for a file that is no link. */
	public String linkTarget;

	private String encryptedContent;

	public NativeFile( String sPath, boolean bIsDir, long lSize, long lLastModified, byte uLinkType, String sTargetPath, String sPermission )
	{
		super( sPath, bIsDir, lSize, lLastModified, uLinkType, sTargetPath, sPermission );
		this.linkTarget = getCanonicalPath();
	}

	public void setEncryptedContent( String content )
	{
		this.encryptedContent = content;
	}
}
