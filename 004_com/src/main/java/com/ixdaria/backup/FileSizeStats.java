/*
 * Adds byte size, file count and a timestamp to a ProgressListener2.
 */
package com.ixdaria.backup;

public interface FileSizeStats extends ProgressListener2
{
	long getSizeBytes();

	int getFileCount();	
	
	long getTimestamp();
}
