package com.ixdaria.obc;

/**
 * The permissions kept for one restored file: its name as backed up, the path it is restored to,
 * and the permission text the backup recorded ("OS=" and the system's code first).
 */
public class PermitInfo
{
	private final String name;
	private final String path;
	private final String permitInfo;

	public PermitInfo(String name, String path, String permitInfo)
	{
		this.name = name;
		this.path = path;
		this.permitInfo = permitInfo;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}

	public final String getPermitInfo()
	{
		return permitInfo;
	}
}
