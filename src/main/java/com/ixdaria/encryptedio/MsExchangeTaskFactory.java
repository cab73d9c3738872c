package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;

/**
 * The files the Exchange Server backup spooled for this job: those in the set's folder under its base folder.
 */
public class MsExchangeTaskFactory extends DirectoryFileSource
{
	public MsExchangeTaskFactory(ObcRes resource, BackupSet backupSet, BackupSetEvent event, long sinceTime, boolean recursive)
		throws IOException
	{
		super(resource, backupSet, event, sinceTime, recursive);
	}
}
