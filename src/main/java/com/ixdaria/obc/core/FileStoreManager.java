package com.ixdaria.obc.core;

import com.ixdaria.afc.event.EventHandler;

import java.io.IOException;

/**
 * Opens and releases the backup file systems kept at a local copy destination, one a backup set.
 */
public interface FileStoreManager
{
	/**
	 * Opens the file system of a backup set under the destination folder, in the access mode
	 * ("r" or "rw").
	 */
	Object open(String destination, String backupSetId, String backupSetName, String accessMode, EventHandler event)
		throws IOException, InterruptedException;

	void close(Object fileStore) throws IOException;

	default void release(Object fileStore) throws IOException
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
