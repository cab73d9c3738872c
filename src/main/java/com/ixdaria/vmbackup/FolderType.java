package com.ixdaria.vmbackup;

/**
 * The kind of a vCenter inventory folder. It is saved by its ordinal, so the order stays fixed.
 */
public enum FolderType
{
	RootFolder, HostFolder, VmFolder, NetworkFolder, DatastoreFolder, SettingsFolder;

	/**
	 * The kind saved under this ordinal; null for -1 (saved as none) or an unknown value.
	 */
	public static FolderType fromCode(short code)
	{
		FolderType[] all = values();
		return (code >= 0 && code < all.length) ? all[code] : null;
	}
}
