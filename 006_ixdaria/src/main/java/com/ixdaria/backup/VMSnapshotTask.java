/*
 * Takes the snapshot of one VM on a thread created in the constructor. The target folder vmDir is
 * the VM name under the given root. run logs a start message, then calls vm.backup into vmDir,
 * which fills snapshotFiles. Success and failure both set done, and a failure is kept in error
 * rather than thrown, so VMSnapshotRunner and VMwareBackupSet can wait on done and then inspect
 * error.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class VMSnapshotTask implements Runnable
{
	Vm vm;
	Thread thread;
	Exception error;
	File vmDir;
	boolean done;
	List snapshotFiles;
	private final VMwareBackupSet backupSet;

	VMSnapshotTask(VMwareBackupSet backupSet, File vmRootDir, Vm vm)
	{
		this.backupSet = backupSet;
		this.vm = vm;
		thread = new Thread(this);
		error = null;
		vmDir = new File(vmRootDir, vm.getName());
		done = false;
		snapshotFiles = new ArrayList(60);
	}

	public void run()
	{
		try
		{
			String vmName = vm.getName();
			String sVmBackupSpoolStart = backupSet.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", backupSet.resource.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_STARTED", vmName));
            com.ixdaria.afc.event.BackupLogMessage backupEvent = new com.ixdaria.afc.event.BackupLogMessage();
            backupEvent.message = sVmBackupSpoolStart;
            backupEvent.argument = "";
            backupEvent.code = -1;
            backupSet.event.fireLogBackupEvent(backupEvent);
            backupSet.event.fireLogInfoEvent(sVmBackupSpoolStart);               

            vm.backup(vmDir.getAbsolutePath(), snapshotFiles, backupSet);
            
			done = true;
		}
		catch (Exception e)
		{
			done = true;
			error = e;
		}
	}
}
