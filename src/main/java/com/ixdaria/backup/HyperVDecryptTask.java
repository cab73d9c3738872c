package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

/**
 * Decrypts the files of a "Microsoft Windows Virtualization" set's local copy into the folder
 * the user chose.
 */
public class HyperVDecryptTask extends RestoreContext
{
	public HyperVDecryptTask(JobContext jobContext, DecryptSet decryptSet, String decryptId, String destination,
		TempDirOption tempDirOption, FileReplaceConfirmHandler replaceConfirm, RestoreEvent events)
	{
		super(jobContext, decryptSet, decryptId, destination, tempDirOption, replaceConfirm, events, null);
	}
}
