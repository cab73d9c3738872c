package com.ixdaria.afc.vmware.vddk;

import java.io.BufferedOutputStream;

/**
 * Writes content into an open disk, as VddkDiskOutputStream gives it; with an output set, the
 * content goes there too.
 */
public interface VddkSink
{
	public void setOutput(BufferedOutputStream out);

	public void write(byte[] b, int off, int len) throws VddkException;

	public long getLength();

	public long getPosition();
}
