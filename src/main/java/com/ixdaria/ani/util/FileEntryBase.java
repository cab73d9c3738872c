package com.ixdaria.ani.util;

import java.io.File;

/**
 * A file as a listing saw it: its path, kind, size, time and link, kept as they were read, so
 * that the File methods answer from them and not from the disk.
 * linkType 0 is a link to a folder, 1 no link (or one whose target is gone), 2 a link to a file,
 * 33 a symbolic link and 34 a named pipe.
 */
public class FileEntryBase extends File
{
	protected String path;
	protected boolean dir;
	protected boolean file;
	protected long size;
	protected long lastModified;
	protected byte linkType;
	protected long actualSize;
	protected String targetPath;

	public FileEntryBase( String sPath, boolean bIsDir, boolean bIsFile, long lSize, long lLastModified, byte uLinkType, long lActualSize, String sTargetPath )
	{
		super( sPath );
		this.path = sPath;
		this.dir = bIsDir;
		this.file = bIsFile;
		this.size = lSize;
		this.lastModified = lLastModified;
		this.linkType = uLinkType;
		this.actualSize = lActualSize;
		this.targetPath = sTargetPath;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isDir()
	{
		return dir;
	}

	public boolean isDirectory()
	{
		return dir;
	}

	public boolean isFile()
	{
		return file;
	}

	public long getSize()
	{
		return size;
	}

	public long length()
	{
		return size;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public byte getLinkType()
	{
		return linkType;
	}

	public long getActualFileSize()
	{
		return actualSize;
	}

	public String getFilePermission()
	{
		return "";
	}

	/**
	 * The target of a link, else the path.
	 */
	public String getCanonicalPath()
	{
		if( "".equals( FileSystemObjectTargetPath() ) )
			return path;
		return targetPath;
	}

	/**
	 * The target of a link, "" if there is none.
	 */
	public String FileSystemObjectTargetPath()
	{
		if( targetPath == null )
			targetPath = "";
		return targetPath;
	}

	public boolean isLink()
	{
		return linkType == 33;
	}

	public String toString()
	{
		return path;
	}
}
