package com.ixdaria.vmbackup;

/**
 * Receives each item found on the VM host with its size.
 */
public interface FileItemHandler
{
	void onItem(String path, long size);
}
