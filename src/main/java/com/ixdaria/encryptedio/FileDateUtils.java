package com.ixdaria.encryptedio;

import java.util.Date;

/**
 * The dates the restore tree shows for a backed-up entry.
 */
public class FileDateUtils
{
	/**
	 * The entry's last modified time (milliseconds, as the file list carries it); null when the
	 * entry has none or it is not a number.
	 */
	public static Date getFileDate(FileEntry entry)
	{
		try
		{
			return new Date(Long.parseLong(entry.getLastModified().trim()));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
