package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileOps;

import java.io.File;
import java.io.IOException;

/**
 * Restores a mail item of a "Microsoft Exchange Mail (MAPI)" set: the item's file is restored
 * into the job's mail folder, then the set's MAPI manager puts the message back into its mailbox
 * folder.
 */
public class MapiMailRestorer extends TempFileHelper
{
	protected final MAPIExMessageBackupManager mapiManager;

	public MapiMailRestorer(RestoreContext context, BackupFileEntry2 file, File destination, String srcPath,
		MAPIExMessageBackupManager mapiManager)
	{
		super(context, file, destination, srcPath);
		this.mapiManager = mapiManager;
	}

	public void restore() throws IOException, InterruptedException, RestoreAbortException
	{
		super.restore();
		if (file.isFile())
			mapiManager.restoreMessage(FileOps.getParent(file.getPath()), destination.getAbsolutePath());
	}
}
