package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.encryptedio.DeleteSetupException;
import com.ixdaria.obc.core.FileStoreManager;
import com.ixdaria.vmhost.BfsException;

/**
 * Opens the backup file systems of a local copy destination as VmMetaFile indexes for a deletion
 * of backed-up files (FileDeletionScanner works on that index). A file system that can't be
 * opened or closed fails the deletion's setup.
 */
public class DeleteFileStoreManager implements FileStoreManager<DeleteSetupException>
{
	private final VmMetaFileManager indexes = new VmMetaFileManager();

	public Object open(String destination, String backupSetId, String backupSetName, String accessMode, EventHandler event)
		throws DeleteSetupException
	{
		try
		{
			return indexes.open(destination, backupSetId, backupSetName, accessMode, event);
		}
		catch (BfsException e)
		{
			throw new DeleteSetupException(e.getMessage());
		}
	}

	public void close(Object fileStore) throws DeleteSetupException
	{
		try
		{
			indexes.close(fileStore);
		}
		catch (BfsException e)
		{
			throw new DeleteSetupException(e.getMessage());
		}
	}
}
