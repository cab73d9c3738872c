package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.RequestGenerator;

/**
 * The requests of a VMware set's upload: the guest files read through the VM host go to the
 * server through the same file requests as a file backup.
 */
public class VMwareFileSet extends RequestGenerator
{
	public VMwareFileSet(BackupSetEvent event, BackupSet backupSet, String sessionName, BackupLimiter limiter,
			BackupDestination runInfo, BackupContext context, String backupMode, VmHost vmHost)
	{
		super(event, backupSet, sessionName, limiter, runInfo, context, backupMode, false, vmHost);
	}
}
