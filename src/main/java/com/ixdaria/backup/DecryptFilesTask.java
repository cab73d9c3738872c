package com.ixdaria.backup;

import com.ixdaria.obc.core.JobContext;

/**
 * Decrypts the files chosen from a set's local copy into the folder the user chose.
 */
public class DecryptFilesTask extends RestoreContext
{
	protected final EncryptingKeyRequestHandler keyRequest;

	public DecryptFilesTask(JobContext jobContext, DecryptSet decryptSet, String decryptId, String destination,
		TempDirOption tempDirOption, RestoreEvent progressEvents, EncryptingKeyRequestHandler keyRequest,
		FileReplaceConfirmHandler replaceConfirm, RestoreEvent events)
	{
		super(jobContext, decryptSet, decryptId, destination, tempDirOption, replaceConfirm, events, null);
		this.keyRequest = keyRequest;
	}
}
