package com.ixdaria.afc.vmware.vddk;

/**
 * A disk opened through a VddkConnection; handle is the native disk handle.
 */
public class VddkDiskHandle
{
	final long handle;

	VddkDiskHandle(long handle)
	{
		this.handle = handle;
	}
}
