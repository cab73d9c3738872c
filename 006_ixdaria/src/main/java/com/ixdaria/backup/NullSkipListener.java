/*
 * A SkipListener that discards every skipped-file notification.
 */
package com.ixdaria.backup;

class NullSkipListener implements SkipListener {
	private final VmSnapshotBackup backup;
	NullSkipListener (VmSnapshotBackup backup) {
		this.backup = backup;
	}

	public void onSkipped(String file) {}
}
