package com.ixdaria.afc.util;

import java.io.File;

/**
 * The file operations of FileOps under the name the backup tasks use.
 */
public class FileTools extends FileOps
{
	/**
	 * Whether the file is gone, a dangling link by its name counting as still there.
	 */
	public static boolean isRemoved( File file )
	{
		return isDeleted( file );
	}
}
