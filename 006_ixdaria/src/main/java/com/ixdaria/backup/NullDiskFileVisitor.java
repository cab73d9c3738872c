/*
 * A PathTransferCallback whose process method does nothing, so files stay uncopied and unrecorded.
 */
package com.ixdaria.backup;

class NullDiskFileVisitor implements PathTransferCallback {
	private final VmSnapshotBackup backup;
	NullDiskFileVisitor (VmSnapshotBackup backup) {
		this.backup = backup;
	}

	public void process(RemoteStorage rs,String sourcePath,String filename) {
	}
}
