package com.ixdaria.encryptedio;

import java.io.File;

/**
 * Sends a backup set's files to the replication server in path order; a file system tells it of
 * the files it moves or deletes while it runs.
 */
public interface RpsSender extends RpsConfig
{
	boolean isEnabled();

	boolean isSyncing();

	/** The path being sent now; "" when none. */
	String getCurrentTarget();

	String getReplicatingFile();

	boolean isReplicating(String path);

	void cancelReplication(String path);

	/** Sends the file before the others. */
	void addPriority(File file);

	long getQueuedSize(String path);

	void setQueuedSize(String path, long size);

	void clearQueuedSize(String path);
}
