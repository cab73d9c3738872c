package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.window.JMultiConfirmDialog;

/**
 * The job of a "VMware Virtualization" set: an upload step only, which gets the option dialog of
 * the window that started the job.
 */
public class VMwareBackupCommand extends AbstractBackupJob
{
	protected JMultiConfirmDialog optionDialog;

	public VMwareBackupCommand(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e, JMultiConfirmDialog optionDialog)
	{
		super(context, backupSet, bsetName, sourcePath, jobLabel, e);
		this.optionDialog = optionDialog;
	}

	protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
	{
		return new VMwareSecondaryTask(context, backupSet, bsetName, sourcePath, event, "F", optionDialog);
	}
}
