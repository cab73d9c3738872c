package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * The requests of a Lotus Notes set's upload: the spooled files in the set's temp folder go to the server
 * through the same file requests as a file backup.
 */
public class LotusNotesRequestGenerator extends RequestGenerator
{
	public LotusNotesRequestGenerator(BackupSetEvent event, BackupSet backupSet, String sessionName, BackupLimiter limiter,
			BackupDestination runInfo, BackupContext context, String backupMode)
	{
		super(event, backupSet, sessionName, limiter, runInfo, context, backupMode);
	}
}
