/*
 * Holds one scanned path in resolved form: the original path, the path actually used, a link path,
 * a name and a size. The File constructor asks the owning FileScanner to resolve the absolute path
 * and copies the fields of the entry it returns. The owner is fixed at construction, and the
 * copying constructor keeps the new owner rather than that of the copied entry.
 */
package com.ixdaria.backup;

import java.io.File;

public class PathEntry
{
	private String originalPath;
	private String path;
	private String linkPath;
	private String name;
	private long size;

	private final FileScanner owner;

	/**
	 * Creates a <code>PathEntry</code> for the given file.
	 *
     * @param   aOwner    the scanner that resolves the path.
     * @param   aPath     the file.
	 */
	public PathEntry(FileScanner aOwner, File aPath)
	{
		this(aOwner, aOwner.getPathEntry(aPath.getAbsolutePath()));
	}

	public PathEntry(FileScanner aOwner, PathEntry aPathEntry)
	{
		this(aOwner, aPathEntry.originalPath, aPathEntry.path, aPathEntry.linkPath, aPathEntry.name, aPathEntry.size);
	}

	public PathEntry(FileScanner aOwner, String aOriginalPath, String aPath, String aLinkPath, String aName, long aSize)
	{
		this.owner = aOwner;
		this.originalPath = aOriginalPath;
		this.path = aPath;
		this.linkPath = aLinkPath;
		this.name = aName;
		this.size = aSize;
	}

	public final File getFile()
	{
		return new File(path);
	}

	public final File getLinkFile()
	{
		return new File(linkPath);
	}

	public final String getName()
	{
		return name;
	}

	public final String getOriginalPath()
	{
		return originalPath;
	}

	public final String getPath()
	{
		return path;
	}

	public final long getSize()
	{
		return size;
	}

	/**
	 * True only when an original path was recorded and differs from the resolved path; a null
	 * original path counts as not relocated.
	 */
	public final boolean isRelocated()
	{
		return originalPath != null && !originalPath.equals(path);
	}
}
