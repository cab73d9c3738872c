package com.ixdaria.backup;

/**
 * A version, language or path that the code stores, with the text shown for it; an item of
 * ScheduleTypeItem under the name these callers use. Made with the key only, it shows the key.
 */
public class BackupSetVersion extends ScheduleTypeItem
{
	public BackupSetVersion(String key)
	{
		super(key, key);
	}

	public BackupSetVersion(String key, String displayName)
	{
		super(key, displayName);
	}

	public final String getVersion()
	{
		return getKey();
	}

	public final String getPath()
	{
		return getKey();
	}

	public static int indexOfVersion(ScheduleTypeItem[] items, String version)
	{
		return indexOf(items, version);
	}
}
