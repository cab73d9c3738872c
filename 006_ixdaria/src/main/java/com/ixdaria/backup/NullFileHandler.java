/*
 * A FileHandler that ignores every file passed to it.
 */
package com.ixdaria.backup;

class NullFileHandler implements FileHandler {
	private final VmSnapshotBackup backup;
	NullFileHandler (VmSnapshotBackup backup) {
		this.backup = backup;
	}
	
	public void handleFile(RemoteStorage rs,String filename) {}
}
