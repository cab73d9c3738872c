package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.Iterator;

public class BackupSetNameFilter extends BackupTaskBase2
{

	public BackupSetNameFilter(BackupSet a_backupSet, BackupSetEvent a_event, boolean a_NeedFinalLastModifiedCheck, boolean a_FileCachePresent) throws BackupException
	{
		super(a_backupSet, a_event, a_NeedFinalLastModifiedCheck, a_FileCachePresent);
	}

	protected final boolean shouldTrackDeletes()
	{
		return true;
	}

	/**
	 * A record counts as missing only when it is not locked, InterruptWatcher reports running, and
	 * no updated entry shares its last path component. Only names are compared, so a same-named
	 * file in another folder counts as present.
	 */
	protected final boolean isSourceMissing(BackupFile a_record)
	{
		String stored = a_record.getPath();

		// If the source is locked, we report the file as available.
		//
		if (a_record.isLocked())
			return false;
		// Report available if this is an aborted job.
		//

		if (!InterruptWatcher.isRunning())
			return false;

		// Check if the file name still exists in the current backup source list
		//
		Iterator listSet = getUpdatedFileIterator();

		// if list is empty, return true
		//
		if (!listSet.hasNext())
			return true;

		String sNewName = null;

		while (listSet.hasNext())
		{
			// if current file in database matches the file name in the new
			// list, then we have a file that is still backed up, and
			// we can return false to the caller
			//
			sNewName = ((BackupFile) listSet.next()).getFileName();

			File currentFile = new File(stored); // current file from database
			if (new File(sNewName).getName().equals(currentFile.getName()))
				return false;
		}

		// source file is missing
		//
		return true;

	}
}
