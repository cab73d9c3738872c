package com.ixdaria.vmbackup;

/**
 * A product version and the name it is shown under, such as "6.5" and "Microsoft Exchange Server 2003".
 */
public class PathEntry
{
	private String version;

	private String displayName;

	public PathEntry(String version, String displayName)
	{
		this.version = version;
		this.displayName = displayName;
	}

	public String getVersion()
	{
		return version;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * @return the index of the entry of exactly that version, -1 if there is none
	 */
	public static int findIndex(PathEntry[] entries, String version)
	{
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i].getVersion().equals(version))
				return i;
		}
		return -1;
	}

	/**
	 * @return the index of the entry whose version the given one starts with ("14.1" gives the entry
	 *         of "14"), -1 if there is none
	 */
	public static int findVersionIndex(PathEntry[] entries, String version)
	{
		for (int i = 0; i < entries.length; i++)
		{
			String entryVersion = entries[i].getVersion();
			if (version.equals(entryVersion) || version.startsWith(entryVersion + "."))
				return i;
		}
		return -1;
	}
}
