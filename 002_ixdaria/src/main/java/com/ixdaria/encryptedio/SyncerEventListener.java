/*
 * Forwards any abort or stop event to a ShallUploadSyncer. It sets the syncer's aborted flag,
 * which its loops check between steps, and cancels the syncer's local file manager when one is
 * set.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class SyncerEventListener extends BackupSetEventAdapter
{

	private final ShallUploadSyncer watcher;

	SyncerEventListener(ShallUploadSyncer watcher)
	{
		super();
		this.watcher = watcher;
	}

	/**
	 * Synchronized, so an abort racing with another event sets the flag and cancels only one at a
	 * time.
	 */
	public synchronized void onProcessAbort(ListenerEvent e)
	{
		ShallUploadSyncer.setAborted(watcher, true);
		if (ShallUploadSyncer.getLocalFileManager(watcher) != null)
			ShallUploadSyncer.getLocalFileManager(watcher).cancel();

	}

	public synchronized void onFileAbort(ListenerEvent e)
	{
		ShallUploadSyncer.setAborted(watcher, true);
		if (ShallUploadSyncer.getLocalFileManager(watcher) != null)
			ShallUploadSyncer.getLocalFileManager(watcher).cancel();
	}

	public synchronized void onBackupAbort(ListenerEvent e)
	{
		ShallUploadSyncer.setAborted(watcher, true);
		if (ShallUploadSyncer.getLocalFileManager(watcher) != null)
			ShallUploadSyncer.getLocalFileManager(watcher).cancel();
	}

	public synchronized void onStopRequest(ListenerEvent e)
	{
		ShallUploadSyncer.setAborted(watcher, true);
		if (ShallUploadSyncer.getLocalFileManager(watcher) != null)
			ShallUploadSyncer.getLocalFileManager(watcher).cancel();
	}
}
