package com.ixdaria.obc;

/**
 * The drive functions of com.ixdaria.afc.util.DriveUtil under the names these callers use.
 */
public class DriveUtil extends com.ixdaria.afc.util.DriveUtil
{
	/**
	 * The logical drives of this machine, an empty array without the native helper.
	 */
	public static String[] getLogicalDrives()
	{
		return listDrives();
	}

	/**
	 * The UNC path a drive is mapped to.
	 */
	public static String getUNC(String drive)
	{
		return getUncPath(drive);
	}

	public static String[] listRoots()
	{
		return listDrives();
	}

	/**
	 * The root path of a drive, as toDrivePath gives it.
	 */
	public static String getDriveRoot(String drive)
	{
		return toDrivePath(drive);
	}
}
