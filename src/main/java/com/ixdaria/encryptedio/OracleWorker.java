package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;

/**
 * Lists the working folder an Oracle database set's engine copies the database into. Copies older
 * than the roll-forward time are left to the engine's pruning.
 */
public class OracleWorker extends DirectoryFileSource
{
	/** The engine whose copies this source lists */
	protected ClassCheck engine;

	public OracleWorker(ObcRes obcRes, BackupSet backupSet, BackupSetEvent event, long sinceTime, boolean recursive, ClassCheck engine)
		throws IOException
	{
		super(obcRes, backupSet, event, sinceTime, recursive);
		this.engine = engine;
	}
}
