/*
 * Holds the five strings that identify a backup set, compares two sets by all five of them, and
 * copies a set field by field through Object.clone.
 */
package com.ixdaria.vmhost;

/**
 * Names a backup set found in a decrypt source folder: its name, the folder its files are under,
 * its id, its type (for example "FILE") and its version.
 */
public class BackupSetInfo implements Cloneable
{
	private String name;
	private String homeDir;
	private String id;
	private String type;
	private String version;

	public BackupSetInfo(String name, String homeDir, String id, String type, String version)
	{
		this.name = name;
		this.homeDir = homeDir;
		this.id = id;
		this.type = type;
		this.version = version;
	}

	public String getName()
	{
		return name;
	}

	public String getHomeDir()
	{
		return homeDir;
	}

	/**
	 * Gives the home folder again, the same value as getHomeDir.
	 */
	public String getSourceName()
	{
		return homeDir;
	}

	public String getId()
	{
		return id;
	}

	public String getBackupSetId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getVersion()
	{
		return version;
	}

	/**
	 * Object.clone copies each field, and because the class implements Cloneable, the catch is not
	 * reached in practice.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof BackupSetInfo))
			return false;
		BackupSetInfo other = (BackupSetInfo) o;
		// Sets are equal only when all five fields match, with null matching only null; a set with
		// the same id but another version is not equal.
		return same(name, other.name) && same(homeDir, other.homeDir) && same(id, other.id)
			&& same(type, other.type) && same(version, other.version);
	}

	public int hashCode()
	{
		// Hashing the id alone agrees with equals because equal sets always share their id; a null
		// id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	public String toString()
	{
		// A set named Docs with id 123 prints as "Docs (123)".
		return name + " (" + id + ")";
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
