package com.ixdaria.obc;

/**
 * Adds the remote size of each copied file to a total; srcDir and srcFile are joined with no
 * separator added.
 */
class DirSizeAccumulator implements RemoteCopyCallback
{
	long totalSize;

	public void handleCopy(RemoteAccess ra, String srcDir, String srcFile)
	{
		totalSize += ra.getFileSize(srcDir + srcFile);
	}
}
