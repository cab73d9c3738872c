/*
 * Holds one VM's snapshot job and its result. run logs a start message and takes the snapshot into
 * folder (tempFolder/<vm name>), filling fileList. done is set on every exit path, and error holds
 * any failure, which VMwareBackupTask2 reads once done is set.
 */
package com.ixdaria.obc;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that holds information of VM snapshot creation
 */
class VmSnapshotWorker implements Runnable
{
	ExplorerItem vm;
	Thread thread;
	Exception error;
	File folder;
	boolean done;
	List fileList;
	private final VMwareBackupTask2 parent;

	VmSnapshotWorker(VMwareBackupTask2 parent, File tempFolder, ExplorerItem vm)
	{
		this.parent = parent;
		this.vm = vm;
		this.thread = new Thread(this);
		this.error = null;
		this.folder = new File(tempFolder, vm.getName());
		this.done = false;
		// Starts empty; takeSnapshot receives it and it is later passed to the VM's spool call.
		this.fileList = new ArrayList(60);
	}

	public void run()
	{
		try
		{
			String logMsg = parent.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", parent.messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", vm.getName()));
			com.ixdaria.afc.event.LogEvent logFormat = new com.ixdaria.afc.event.LogEvent();
			logFormat.message = logMsg;
			logFormat.detail = "";
			logFormat.code = -1;
			parent.listener.fireLogBackupEvent(logFormat);
			parent.listener.fireLogInfoEvent(logMsg);
			vm.takeSnapshot(folder.getAbsolutePath(), fileList, parent);
			this.done = true;
		}
		catch (Exception ex)
		{
			this.done = true;
			error = ex;
		}
		catch (Error err)
		{
			error = new Exception(err);
			this.done = true;
			throw err;
		}
	}
}
