package com.ixdaria.vmhost;

/**
 * What a backup set's file system is opened with besides its folder: the storage it is reached
 * through and its replication.
 */
public interface ConfigBundle
{
	ClientContext getClientContext();

	SessionContext getSessionContext();

	void stopSending(SessionContext sender);
}
