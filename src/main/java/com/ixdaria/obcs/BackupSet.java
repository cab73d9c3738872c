package com.ixdaria.obcs;

import java.io.File;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A backup set as its scheduler sees it: the schedules of the BACKUP_SET (see BackupSetInfo) as
 * BackupTasks, and whether the server asked for a backup now.
 */
public class BackupSet extends BackupSetInfo
{
	private Element set;
	private boolean backupInitiated = false;
	private long lastCheckTime = System.currentTimeMillis();

	public BackupSet(Element set)
	{
		super(set);
		this.set = set;
	}

	public String getSetName()
	{ return getName(); }

	/**
	 * The set's ipc folder, "ipc/BackupSet/&lt;id&gt;".
	 */
	public String getIpcName()
	{ return "ipc" + File.separator + "BackupSet" + File.separator + getId(); }

	public boolean isBackupInitiated()
	{ return backupInitiated; }

	public void setBackupInitiated(boolean backupInitiated)
	{ this.backupInitiated = backupInitiated; }

	/**
	 * The due task of the scheduler's first check: a schedule that started since the set was loaded.
	 */
	public BackupTask getInitialDueTask()
	{ return getDueTask(); }

	/**
	 * The first schedule start since the last check, or null when none came due.
	 */
	public BackupTask getDueTask()
	{
		long now = System.currentTimeMillis();
		ScheduleEvent se = getDueEvent(lastCheckTime, now);
		lastCheckTime = now;

		if (se == null)
		{ return null; }

		return new BackupTask(Long.toString(se.scheduleId), se.action, se.scheduleId, se.stopTime, se.destination, se.priority, se.skipIfRunning);
	}

	/**
	 * The next start of each schedule of the set, in profile order.
	 */
	public ArrayList getBackupTasks()
	{
		ArrayList tasks = new ArrayList();
		long now = System.currentTimeMillis();

		for (Node n = set.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{ continue; }

			Element s = (Element) n;
			long start = nextStart(s, now);

			if (start < 0)
			{ continue; }

			int duration = toInt(s.getAttribute("DURATION"), -1);
			long endTime = (duration < 0) ? -1L : start + duration * 3600000L;
			tasks.add(new BackupTask(Long.toString(start), s.getAttribute("NAME"), start, endTime, s.getAttribute("BACKUP_TYPE"), false, "Y".equals(s.getAttribute("ENABLED_SKIP_BACKUP"))));
		}

		return tasks;
	}
}
