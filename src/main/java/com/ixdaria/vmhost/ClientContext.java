package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.FileSystemProxy;

import java.io.IOException;
import java.util.Collection;

/**
 * The storage of a backup set reached by path, for the backup file system to use in place of
 * java.io.
 */
public interface ClientContext extends FileSystemProxy
{
	/** Whether the storage can be reached now. */
	boolean isAvailable();

	long length(String path);

	void setLength(String path, long length) throws IOException;

	/** Moves a file; returns false when it could not be moved. */
	boolean move(String from, String to, boolean overwrite) throws IOException;

	/** Names of the entries in the folder. */
	Collection listEntries(String path);
}
