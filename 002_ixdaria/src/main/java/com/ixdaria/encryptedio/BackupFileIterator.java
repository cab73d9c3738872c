/*
 * Wraps a FileBSetValidator and forwards iteration, removal and every state query to it, so each
 * entry it returns comes from a series the validator has already read and checked. When the
 * wrapped iterator is exhausted and the backup job is non-empty, hasNext calls onEnd, an empty
 * hook for subclasses.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import java.util.ArrayList;
import java.util.Iterator;

public class BackupFileIterator implements ErrorReportingIterator, Iterator {
	protected static final boolean DEBUG = FileBSetValidator.DEBUG;

	private FileBSetValidator iter = null;

	public BackupFileIterator() {
	}

	public BackupFileIterator(FileBSetValidator iter) {
		this.iter = iter;
	}

	public void remove() {
		iter.remove();
	}

	public boolean hasNext() {
		if (!iter.hasNext()) {
			//notify the end of reading when a backup job is set
			if ((getBackupJob() != null && getBackupJob().length() > 0)) {
				// Runs on each hasNext call that finds the end, so repeated calls after exhaustion
				// invoke the hook again.
				onEnd();
			}
			return false;
		} else {
			return true;
		}
	}

	public FileEntry next() {
		return iter.next();
	}

	public void reportErrors() {
	}

	public void setModified(boolean modified) {
		iter.setModified(modified);
	}

	public EventHandler getEventSource() {
		return iter.getEventSource();
	}

	public String getBackupJob() {
		return iter.getBackupJob();
	}

	public ArrayList getPendingFiles() {
		return iter.getPendingFiles();
	}

	public boolean hasMoreFiles() {
		return iter.hasMoreFiles();
	}

	public ArrayList getExtraItems() {
		return iter.getExtraItems();
	}

	public void addItem(Object obj) {
		iter.addItem(obj);
	}

	protected void onEnd() {
	}

	protected BackupFileSystem getFileSystem() {
		return iter.getFileSystem();
	}

}
