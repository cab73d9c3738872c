package com.ixdaria.encryptedio;

import java.util.Collection;

/**
 * A page of a listing of a backup set's files and the count of entries scanned; the count is
 * negative when the scan stopped early.
 */
public class BackupFileResult
{
	private final Collection entries;

	private final long count;

	public BackupFileResult(Collection entries, long count)
	{
		this.entries = entries;
		this.count = count;
	}

	public Collection getEntries()
	{
		return entries;
	}

	/** Same as getEntries. */
	public Collection getList()
	{
		return entries;
	}

	public long getCount()
	{
		return count;
	}
}
