package com.ixdaria.encryptedio;

/**
 * The replication of a backup set's file system to a replication server: the file system the
 * replica is read through and the sender that sends it.
 */
public interface RpsConfig
{
	FileSystemProxy getRootPath();

	RpsSender getSender();

	void stopSending(RpsSender sender);
}
