package com.ixdaria.obc;

/**
 * A backup set as its info file (see BackupSetInfoStore) names it: its name, the folder of its
 * files, its id and its type.
 */
public class DecryptSetInfo
{
	public final String name;
	public final String path;
	public final String id;
	public final String type;

	public DecryptSetInfo(String name, String path, String id, String type)
	{
		this.name = name;
		this.path = path;
		this.id = id;
		this.type = type;
	}
}
