package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.ManagedTask;

/**
 * Once a VM's file is decrypted onto its host, gives the host's file its backed-up modified time.
 */
public class RestoreTargetTask implements ManagedTask
{
	private final String fileName;
	private final long modifiedTime;
	private final VmHost vmHost;

	public RestoreTargetTask(String fileName, long modifiedTime, VmHost vmHost)
	{
		this.fileName = fileName;
		this.modifiedTime = modifiedTime;
		this.vmHost = vmHost;
	}

	public void run()
	{
		vmHost.setLastModified2(fileName, modifiedTime);
	}

	public void cancel()
	{
	}
}
