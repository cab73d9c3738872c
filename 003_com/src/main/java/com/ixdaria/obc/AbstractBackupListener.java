/*
 * Implements both listener callbacks as empty methods for subclasses to override.
 */
package com.ixdaria.obc;

public abstract class AbstractBackupListener implements BackupEventListener2 {

	public void onFileEvent(FileTreeNode se) {

	}

	public void onComplete() {

	}

}
