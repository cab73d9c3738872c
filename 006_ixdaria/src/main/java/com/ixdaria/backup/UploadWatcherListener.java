/*
 * UploadWatcher registers this listener for the length of a scan. Each of the four outcome events
 * (aborted, succeeded, completed, terminated) sets the watcher's cancelled flag, so its scanning
 * loops return at their next check. Each handler also resets the file list provider when one is
 * set.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

/**
 * Stops the watcher and resets its file list provider on the handled events.
 */
class UploadWatcherListener extends BackupSetEventAdapter
{
	private final UploadWatcher owner;

	UploadWatcherListener(UploadWatcher owner)
	{
		this.owner = owner;
	}

	public synchronized void onAborted(UtilEventObject ue)
	{
		// Reached through UploadWatcher's static accessors because the cancelled field is private.
		UploadWatcher.setCancelled(owner, true);

		// The provider may be null, so reset is called only after this check.
		if (UploadWatcher.getFileListProvider(owner) != null)
			UploadWatcher.getFileListProvider(owner).reset();
	}

	public synchronized void onSucceeded(UtilEventObject ue)
	{
		UploadWatcher.setCancelled(owner, true);

		if (UploadWatcher.getFileListProvider(owner) != null)
			UploadWatcher.getFileListProvider(owner).reset();
	}
	
	public synchronized void onCompleted(UtilEventObject ue)
	{
		UploadWatcher.setCancelled(owner, true);

		if (UploadWatcher.getFileListProvider(owner) != null)
			UploadWatcher.getFileListProvider(owner).reset();
	}

	public synchronized void onTerminated(UtilEventObject ue)
	{
		UploadWatcher.setCancelled(owner, true);

		if (UploadWatcher.getFileListProvider(owner) != null)
			UploadWatcher.getFileListProvider(owner).reset();
	}
}
