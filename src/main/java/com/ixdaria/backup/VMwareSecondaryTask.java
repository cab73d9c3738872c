package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.encryptedio.UploadVMwareCmd;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.window.JMultiConfirmDialog;

/**
 * The only step of a "VMware Virtualization" set: the engine's UploadVMwareCmd.
 */
public class VMwareSecondaryTask extends SecondaryBackupTask
{
	/** The dialog the window that started the job owns, for the questions of the run. */
	protected JMultiConfirmDialog optionDialog;

	public VMwareSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event, String runTimeParameters, JMultiConfirmDialog optionDialog)
	{
		super(context, backupSet, bsetName, sourcePath, event, runTimeParameters);
		this.optionDialog = optionDialog;
	}

	protected Runnable createEngineTask(BackupContext context)
		throws Exception
	{
		return new UploadVMwareCmd(context, bsetName, backupTime, sourcePath, eventHandler, runTimeParameters);
	}
}
