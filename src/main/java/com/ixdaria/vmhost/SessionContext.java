package com.ixdaria.vmhost;

import java.io.File;

/**
 * The replication of a backup set to the replication server, as the backup file system sees it
 * while it moves and deletes files: what is being sent now, which files go first and how far
 * each file has been sent.
 */
public interface SessionContext
{
	boolean isEnabled();

	boolean isSyncing();

	/** The folder being replicated; "" when none. */
	String getRootPath();

	/** The file being sent now. */
	String getReplicatingPath();

	boolean isPriorityPath(String path);

	void finishReplicating(String path);

	/** Sends the file before the others. */
	void addPriorityFile(File file);

	long getReplicatedPosition(String path);

	void setReplicatedPosition(String path, long position);

	void resetReplication(String path);
}
