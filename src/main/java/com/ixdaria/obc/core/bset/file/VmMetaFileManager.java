package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.obc.core.FileStoreManager;
import com.ixdaria.vmhost.BfsException;

/**
 * Opens the backup file systems of a local copy destination as VmMetaFile indexes, the form the
 * vmhost decrypt listing reads them in.
 */
public class VmMetaFileManager implements FileStoreManager<BfsException>
{
	public Object open(String destination, String backupSetId, String backupSetName, String accessMode, EventHandler event)
		throws BfsException
	{
		return new VmMetaFile(destination, backupSetId, backupSetName, accessMode, event);
	}

	public void close(Object fileStore) throws BfsException
	{
		if (fileStore != null)
			((VmMetaFile) fileStore).closeIndex();
	}
}
