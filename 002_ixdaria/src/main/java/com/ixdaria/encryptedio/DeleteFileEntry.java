package com.ixdaria.encryptedio;

/**
 * Wraps an entry for FileDeleteTask reporting. Flagged entries go to onAlert and the rest to
 * onSessionChanged.
 */
class DeleteFileEntry extends BackupSetEntry
{
	private boolean flagged = false;

	private String label;

	/**
	 * Constructs a delete file entry from an existing entry
	 * with a label and a flag
	 *
	 * @param entry the entry to copy
	 * @param label label of the entry
	 * @param flagged flag of the entry
	 */
	public DeleteFileEntry(BackupSetEntry entry, String label, boolean flagged)
	{
		this(entry.getId(), entry.getName(), entry.getTarget(),
			entry.getPath(), entry.getJobName(), label, flagged);
	}

	public DeleteFileEntry(long time, String path, String dirName, String jobName, String backupSetName, String label, boolean flagged)
	{
		// The superclass takes dirName last, after backupSetName, unlike this constructor's order.
		super(time, path, jobName, backupSetName, dirName);
		this.flagged = flagged;
		this.label = label;
	}

	public boolean isFlagged()
	{
		return flagged;
	}

	// The entry number, type, in-backup-job and backup job sit in the superclass's id, target,
	// path and job name; the deleted path is its name.

	public long getNumber()
	{
		return getId();
	}

	// The time the entry was made with, which is also its number.
	public long getTime()
	{
		return getId();
	}

	public String getPath()
	{
		return getName();
	}

	public String getType()
	{
		return getTarget();
	}

	public String getInBackupJob()
	{
		return super.getPath();
	}

	public String getBackupJob()
	{
		return getJobName();
	}
}
