/*
 * Records each file path it is handed in the owning backup's copiedFiles list, and copies nothing.
 */
package com.ixdaria.backup;

class CollectingFileHandler implements FileHandler {
	private final VmSnapshotBackup backup;
	CollectingFileHandler (VmSnapshotBackup backup) {
		this.backup = backup;
	}

	public void handleFile(RemoteStorage rs,String filename) {
		backup.copiedFiles.add(filename);
	}
}
