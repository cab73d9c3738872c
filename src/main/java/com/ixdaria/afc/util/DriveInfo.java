package com.ixdaria.afc.util;

/**
 * The drive of a path and its kind, as the system backups check their destination with; the kinds
 * are the Windows drive types (5 a CD/DVD drive).
 */
public class DriveInfo
{
	/**
	 * The root of the path's drive: "C:\" for "C:\dir\file", \\host\share\ for a network path.
	 */
	public static String getDriveName( String path )
	{
		return FileOps.getRootPath( path );
	}

	public static int getDriveType( String drive )
	{
		return FileOps.getDriveType( drive );
	}
}
