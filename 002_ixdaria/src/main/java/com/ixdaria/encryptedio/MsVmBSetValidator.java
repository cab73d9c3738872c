/*
 * Checks that each VM backup job contains completed components.xml and writers.xml files. hasNext
 * lets the inherited iteration advance, then looks at the first pending entry and sets a flag for
 * either manifest. onEnd records one deduplicated event per missing manifest with the job path,
 * marks the set modified, and clears both flags for the next job. reportErrors fires every
 * collected event directly on the event source, without backup-set context.
 */
package com.ixdaria.encryptedio;

import java.util.ArrayList;
import java.util.Iterator;

import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.afc.util.FileOps;

public class MsVmBSetValidator extends BackupFileIterator
{
	private boolean componentsFound = false;
	private boolean writersFound = false;

	public MsVmBSetValidator(FileBSetValidator aValidationSet)
	{
		super(aValidationSet);
	}

	public boolean hasNext()
	{
		/* call super class implementation */
		boolean result = super.hasNext();

		String path = getBackupJob();
		ArrayList pendingFiles = getPendingFiles();

		// An empty job or an empty pending list leaves the flags untouched.
		if (("".equals(path)) || (pendingFiles.isEmpty()))
		{
			return result;
		}

		FileEntry entry = (FileEntry)pendingFiles.get(0);
		if (DEBUG)
		{
			System.out.println("[MSVmBSetValidator] hasNext() Validate path=\"" + path + "\" Current BackupFile=\"" + entry.getFullPath());
		}

		// Directories and incomplete entries cannot satisfy the check.
		if ((entry.isDir()) || (!entry.isCompleted()))
		{
			return result;
		}

		String fileName = FileOps.getFileName(entry.getFullPath());

		if ("components.xml".equals(fileName))
		{
			if (DEBUG)
			{
				System.out.println("[MSVmBSetValidator] hasNext() Validate path=\"" + path + "\" COMPONENTS_XML found");
			}
			componentsFound = true;
		}
		else
		if ("writers.xml".equals(fileName))
		{
			if (DEBUG)
			{
				System.out.println("[MSVmBSetValidator] hasNext() Validate path=\"" + path + "\" WRITERS_XML found");
			}
			writersFound = true;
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
			getEventSource().fireErrorEvent(event);
		}
	}

	@Override
	protected void onEnd()
	{
		// The early return also skips the flag reset at the end.
		if (!hasMoreFiles()) { return; }

		String path = getBackupJob();

		if ((!componentsFound) || (!writersFound))
		{
			setModified(true);
			Object msgArgs[];
			TemplateEvent event;

			if (!componentsFound)
			{
				// Generate event; add to extra items
				msgArgs = new Object[] { path };
				event = new TemplateEvent("NO_COMPONENTS_XML_TPLATE", msgArgs);

				if (!(getExtraItems().contains(event)))
				{
					addItem(event);
				}
			}

			if (!writersFound)
			{
				// Generate event; add to extra items
				msgArgs = new Object[] { path };
				event = new TemplateEvent("NO_WRITERS_XML_TPLATE", msgArgs);

				if (!(getExtraItems().contains(event)))
				{
					addItem(event);
				}
			}
		}

		// Cleared so the next job must show its own manifests.
		componentsFound = false;
		writersFound = false;
	}
}
