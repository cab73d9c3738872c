/*
 * A PathTransferHandler that ignores every call, so nothing is copied or recorded.
 */
package com.ixdaria.backup;

class NullDiskFileSink implements PathTransferHandler {
	private final VmSnapshotBackup backup;

	NullDiskFileSink (VmSnapshotBackup backup) {
		this.backup = backup;
	}

	public void handle(RemoteStorage rs,String sourcePath,String filename) {
	}
}
