package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

/**
 * A backup set as a restore or decrypt finds it: name, the folder it was found in, ID, type and
 * the version of the type. Its job name, used to look the set up, is its ID.
 */
public class BackupSetEntry2 implements Cloneable
{
	private final String name;
	private final String path;
	private final String id;
	private final String type;
	private final String typeVersion;

	public BackupSetEntry2(String name, String path, String id, String type, String typeVersion)
	{
		this.name = name;
		this.path = path;
		this.id = id;
		this.type = type;
		this.typeVersion = typeVersion;
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	public String getBackupSetId()
	{
		return getId();
	}

	public String getJobName()
	{
		return getId();
	}

	public String getJobPath()
	{
		return path;
	}

	public String getSettingPath()
	{
		return getJobPath();
	}

	public String getType()
	{
		return type;
	}

	public String getBackupType()
	{
		return getType();
	}

	public String getBackupSetType()
	{
		return getType();
	}

	public String getTypeVersion()
	{
		return typeVersion;
	}

	/** The key the job info is known under: its ID. */
	public String getKey()
	{
		return getId();
	}

	/** The backup set of the user's profile this job info is of; null when the profile has none. */
	public BackupSet getBackupSetInfo()
	{
		BackupContext context = BackupContext.getInstance();
		return (context == null || context.getProfile() == null) ? null : context.getProfile().getBackupSet(getId());
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof BackupSetEntry2))
			return false;
		BackupSetEntry2 e = (BackupSetEntry2) o;
		return same(name, e.name) && same(path, e.path) && same(id, e.id) && same(type, e.type)
			&& same(typeVersion, e.typeVersion);
	}

	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	public Object clone()
	{
		return new BackupSetEntry2(name, path, id, type, typeVersion);
	}

	public String toString()
	{
		return name;
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
