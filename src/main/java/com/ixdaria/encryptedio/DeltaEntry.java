package com.ixdaria.encryptedio;

import java.io.File;

/**
 * A delta version of a file downloaded for a restore: the local file holding it and its entry.
 */
public class DeltaEntry
{
	private final File file;
	private final FileEntry entry;

	public DeltaEntry(File file, FileEntry entry)
	{
		this.file = file;
		this.entry = entry;
	}

	public File getFile()
	{
		return file;
	}

	/** Whether the delta is against the previous version (I), not against the full file (D). */
	public boolean isIncremental()
	{
		return "I".equals(entry.getType());
	}

	public String getBackupJob()
	{
		return entry.getBackupJob();
	}
}
