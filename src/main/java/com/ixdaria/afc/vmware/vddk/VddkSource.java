package com.ixdaria.afc.vmware.vddk;

/**
 * Reads the content of an open disk, as VddkDiskInputStream takes it.
 */
public interface VddkSource
{
	public int read(byte[] b, int off, int len) throws VddkException;

	public long getLength();

	public long getPosition();
}
