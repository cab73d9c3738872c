package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The queue of a desktop restore: the entries of the restore set's tree (treeName) as the restore
 * engine lists them, each with the entry of its parent directory, read in the order listed. The
 * job's download tracker fills it and marks it finished; the sources still to be merged into the
 * set's selection wait in pendingItems.
 */
public class RestoreFileQueue
{
	public final List pendingItems = new ArrayList();

	private final RestoreContext context;
	private final String treeName;
	private final LinkedList entries = new LinkedList();
	private final HashMap directories = new HashMap();
	private boolean finished = false;

	public RestoreFileQueue(RestoreContext context, String treeName)
	{
		this.context = context;
		this.treeName = treeName;
	}

	/**
	 * Queues an entry as listed; a directory's entry becomes the parent of the entries under it.
	 */
	public synchronized void add(BackupEntry entry)
	{
		BackupFileEntry2 file = new BackupFileEntry2(entry, entry.getPath(), 0, true,
			(BackupFileEntry2)directories.get(entry.getParentPath()));
		if (entry.isDirectory())
			directories.put(entry.getPath(), file);
		entries.add(file);
	}

	public synchronized void setFinished()
	{
		finished = true;
	}

	public synchronized boolean isFinished()
	{
		return finished;
	}

	public synchronized boolean isIdle()
	{
		return entries.isEmpty();
	}

	public synchronized BackupFileEntry2 next()
	{
		return (BackupFileEntry2)entries.removeFirst();
	}

	/**
	 * Whether the paths listed start with the system's own folder: a set holding the files of
	 * several systems.
	 */
	public boolean hasSystemPrefix()
	{
		return context.restoreSet.getSystemIds().size() > 1;
	}

	public synchronized void close()
	{
		entries.clear();
		directories.clear();
		finished = true;
	}

	public String getTreeName()
	{
		return treeName;
	}
}
