package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * A VMware Server 2 host: its VMs, snapshots and files all go through the host's vSphere API.
 */
class VMHostServer2 extends VMHost
{
	VMHostServer2(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType vmType)
	{
		super(host, user, password, port, sshPort, backupSetEvent, vmType);
	}
}
