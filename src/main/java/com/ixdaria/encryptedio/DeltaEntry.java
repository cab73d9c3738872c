package com.ixdaria.encryptedio;

import java.io.File;

/**
 * A delta version of a file downloaded for a restore: the local file holding it (the merge deletes
 * its part files as files), with its entry.
 */
public class DeltaEntry extends File
{
	private final FileEntry entry;

	public DeltaEntry(File file, FileEntry entry)
	{
		super(file.getPath());
		this.entry = entry;
	}

	public File getFile()
	{
		return this;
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
