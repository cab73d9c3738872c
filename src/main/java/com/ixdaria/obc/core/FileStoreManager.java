package com.ixdaria.obc.core;

import com.ixdaria.afc.event.EventHandler;

import java.io.IOException;

/**
 * Opens and releases the backup file systems kept at a local copy destination, one a backup set.
 * E is the exception its file systems fail with; each version of the file system has its own.
 */
public interface FileStoreManager<E extends IOException>
{
	/**
	 * Opens the file system of a backup set under the destination folder, in the access mode
	 * ("r" or "rw").
	 */
	Object open(String destination, String backupSetId, String backupSetName, String accessMode, EventHandler event)
		throws E, InterruptedException;

	void close(Object fileStore) throws E;

	/**
	 * The same as open, under the name a deletion of backed-up files uses.
	 */
	default Object create(String destination, String backupSetId, String backupSetName, String accessMode, EventHandler event)
		throws E, InterruptedException
	{
		return open(destination, backupSetId, backupSetName, accessMode, event);
	}

	default void release(Object fileStore) throws E
	{
		close(fileStore);
	}

	/**
	 * The manager of the named class, or null when the class can't be loaded.
	 */
	static FileStoreManager create(String className)
	{
		try
		{
			return (FileStoreManager) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
