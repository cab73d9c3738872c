/*
 * Checks each backup job for a completed file named DATABASE_*.bak and records a template event
 * when a job has none. hasNext runs the inherited iteration, then inspects the first pending entry
 * and sets databaseBackupFound. onEnd turns a job with no such file into a deduplicated event and
 * resets the flag for the next job. reportErrors later fires every collected event, adding the
 * backup set id and name when the event source is a ContextEventSource.
 */
package com.ixdaria.encryptedio;

import java.util.Iterator;

import com.ixdaria.afc.event.ContextEventSource;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class DatabaseBackupValidator extends BackupFileIterator
{
	private boolean databaseBackupFound = false;

	public DatabaseBackupValidator(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}

	public boolean hasNext()
	{
		/* call super class implementation */
		boolean result = super.hasNext();

		// Only entries under a named backup job count; an empty job string skips the check.
		if ((!"".equals(getBackupJob())) && (!getPendingFiles().isEmpty()))
		{
			FileEntry entry = (FileEntry)getPendingFiles().get(0);
			if ((!entry.isDir()) && (entry.isCompleted()))
			{
				String fileName = FileOps.getFileName(entry.getFullPath());
				if ((fileName.startsWith("DATABASE_")) && (fileName.endsWith(".bak")))
				{
					databaseBackupFound = true;
				}
			}
		}

		return result;
	}

	@Override
	public void reportErrors()
	{
		TemplateEvent event = null;

		Iterator itr = getExtraItems().iterator();
		while (itr.hasNext())
		{
			event = (TemplateEvent)itr.next();
			if (getEventSource() instanceof ContextEventSource)
			{
				((ContextEventSource)getEventSource()).reportErrorEvent(event, getFileSystem().getBackupSetId(), getFileSystem().getBackupSetName());
			}
			else
			{
				getEventSource().fireErrorEvent(event);
			}
		}
	}

	@Override
	protected void onEnd()
	{
		// Nothing is checked, and the flag is not reset, unless hasMoreFiles() is true.
		if (!hasMoreFiles()) { return; }

		if (!databaseBackupFound)
		{
			setModified(true);
			// Generate event; add to extra items
			Object msgArgs[] = { getBackupJob() };
			TemplateEvent event = new TemplateEvent("NO_DB_FILE_TPLATE", msgArgs);
			// The contains check keeps the same missing-file event from being added twice.
			if (!(getExtraItems().contains(event)))
			{
				addItem(event);
			}
		}

		databaseBackupFound = false;
	}
}
