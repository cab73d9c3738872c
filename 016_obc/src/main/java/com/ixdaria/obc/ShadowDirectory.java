/*
 * Wraps a directory path used for shadow files. Constructors store the path, strip a trailing
 * separator when FileUtil.checkPath returns non-null, and can wipe the path at once. createFile
 * pairs a File with this directory as a ShadowFile.
 */
package com.ixdaria.obc;

import java.io.File;
import com.ixdaria.afc.util.StringUtil;

public class ShadowDirectory implements ShadowDirectoryOwner
{
	/*=============================================================================================
	 CONSTANT
	=============================================================================================*/
	private static final byte[] buffer = new byte[1536];
	private final static int extensionLength = ".dlt".length();

	/*=============================================================================================
	 INSTANCE
	=============================================================================================*/
	private String path;

	/*=============================================================================================
	 CONSTRUCTORS
	=============================================================================================*/
	public ShadowDirectory(File path)
	{
		this(path.getPath());
	}

	public ShadowDirectory(String path)
	{
		this(path, false);
	}

	/**
	 * With doCleanup true, everything at the path is deleted during construction, before any
	 * shadow file is created.
	 */
	public ShadowDirectory(String path, boolean doCleanup)
	{
		this.path = path;
		if (FileUtil.checkPath(path) != null)
			this.path = StringUtil.removeSuffix(this.path, File.separator);
		if (doCleanup)
		{
			this.clear();
		}
	}

	/*=============================================================================================
	 GENERAL METHODS
	=============================================================================================*/
	public final ShadowFile createFile(File file)
	{
		return new ShadowFile(this, file);
	}

	public final void clear()
	{
		// Prints the path being deleted only when the debug constant from ShadowDirectoryOwner is
		// set.
		if (ShadowDirectoryOwner.debug)
		{
			System.out.println("[ShadowDirectory.clear] Deleting '" + this.path + "'");
		}
		FileUtil.deletePath(this.path);
	}
}
