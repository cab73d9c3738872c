package com.ixdaria.obc;

import java.io.File;

/**
 * Windows image backups (wbadmin), kept in a WindowsImageBackup folder.
 */
public class SystemImageUtil
{
	/** True for the path of a WindowsImageBackup folder. */
	public static boolean isImagePath(String path)
	{
		return path != null && "WindowsImageBackup".equalsIgnoreCase(new File(path).getName());
	}
}
