/*
 * Backup set task that is always enabled and decides, by file name, whether a new file entry is
 * skipped.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.Iterator;

public class NameFilterTask extends BackupSetBase {

	public NameFilterTask(
		BackupSet backupSet, BackupSetEvent object, boolean isTemp, boolean purgeSameName)
		throws BackupException
	{
		super(backupSet, object, isTemp, purgeSameName);
	}

	protected final boolean isEnabled() {

		return true;
	}

	protected final boolean shouldSkip(FileEntry3 file) {

		// Example: an owner path "/a/report.txt" and an existing entry logged as "/x/report.txt"
		// share the name "report.txt", so the file is not skipped.
		String fullPath = file.getOwner();

		if (file.isCompressed()) {
			return false;
		}

		if (!backupSet.isSystemStateOrBackup()) {
			return false;
		}

		// true unless an existing entry has the same file name
		Iterator e = getFileEntries();
		if (!e.hasNext()) {
			return true;
		} else {
			while (e.hasNext()) {
				String fullPathLocal = ((FileEntry3) e.next()).getLogString();
				File localFile = new File(fullPathLocal);
				File newFile = new File(fullPath);
				if (localFile.getName().equals(newFile.getName())) {
					return false;
				}
			}
		}

		return true;
	}
}
