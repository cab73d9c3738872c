package com.ixdaria.encryptedio;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads the delta versions of a file being restored, each to the temp file of its backup job
 * beside the target, and keeps them in the task's delta cache so a later entry of the same file
 * finds them there.
 */
public class DeltaFileCollector
{
	private final RestoreContext manager;
	private final FileRestoreTask2 task;
	private final ArrayList deltaTasks;
	private final NamedList deltaCache;
	private final String jobName;

	public DeltaFileCollector(RestoreContext manager, FileRestoreTask2 task, ArrayList deltaTasks, NamedList deltaCache, String jobName)
	{
		this.manager = manager;
		this.task = task;
		this.deltaTasks = deltaTasks;
		this.deltaCache = deltaCache;
		this.jobName = jobName;
	}

	/**
	 * The DeltaEntry of each delta version, oldest first (the versions come latest first); the
	 * downloads of those not yet in the cache are queued on the restore's task manager.
	 */
	public ArrayList getDeltaFiles()
	{
		ArrayList files = new ArrayList();
		for (int i = 0; i < deltaTasks.size(); i++)
		{
			FileEntry entry = (FileEntry) deltaTasks.get(i);
			DeltaEntry delta = findCached(entry.getBackupJob());
			if (delta == null)
			{
				File file = task.getDeltaTmpFile(entry.getBackupJob());
				new RestoreFileTask(manager, task, entry, file, null, true, true).restore();
				delta = new DeltaEntry(file, entry);
				deltaCache.getItems().add(delta);
			}
			files.add(0, delta);
		}
		return files;
	}

	private DeltaEntry findCached(String backupJob)
	{
		ArrayList items = deltaCache.getItems();
		for (int i = 0; i < items.size(); i++)
		{
			DeltaEntry delta = (DeltaEntry) items.get(i);
			if (delta.getBackupJob().equals(backupJob))
				return delta;
		}
		return null;
	}
}
