package com.ixdaria.obc;

import com.ixdaria.afc.vmware.vddk.VddkOperationException;
import com.ixdaria.afc.vmware.vddk.VddkSink;
import com.ixdaria.afc.vmware.vddk.VddkSource;

/**
 * A virtual disk of a VM, opened through VDDK for its blocks: read for a backup, written for a
 * restore.
 */
public abstract class VmDisk
{
	/**
	 * Opens the disk, for reading only when readOnly is true.
	 */
	public abstract void open(boolean readOnly) throws VddkOperationException;

	public abstract void close();

	/**
	 * The disk's content for reading, or null when the disk gives none.
	 */
	public abstract VddkSource getReader();

	/**
	 * The disk's content for writing.
	 */
	public abstract VddkSink getWriter();

	/**
	 * The disk's size in bytes.
	 */
	public abstract long getCapacity();

	public abstract void setCapacity(long capacity);
}
