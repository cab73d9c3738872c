package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.ui.window.JMultiConfirmDialog;

/**
 * Decrypts the files of a "VMware Virtualization" set's local copy into the folder the user
 * chose.
 */
public class VMwareDecryptTask extends RestoreContext
{
	public VMwareDecryptTask(JobContext jobContext, DecryptSet decryptSet, String decryptId, String destination,
		TempDirOption tempDirOption, FileReplaceConfirmHandler replaceConfirm, RestoreEvent events,
		JMultiConfirmDialog optionDialog)
	{
		super(jobContext, decryptSet, decryptId, destination, tempDirOption, replaceConfirm, events, optionDialog);
	}
}
