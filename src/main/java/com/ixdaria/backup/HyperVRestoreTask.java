package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

/**
 * Restores a "Microsoft Windows Virtualization" set: the virtual machines' files are restored to
 * the set's restore location.
 */
public class HyperVRestoreTask extends RestoreContext
{
	public HyperVRestoreTask(JobContext jobContext, RestoreSet restoreSet, String restoreId, TempDirOption tempDirOption,
		FileReplaceConfirmHandler replaceConfirm, RestoreEvent events)
	{
		super(jobContext, restoreSet, restoreId, tempDirOption, replaceConfirm, events, null);
	}
}
