package com.ixdaria.obc;

/**
 * Totals the remote sizes of copied files; srcDir is joined to srcFile with no separator between
 * them.
 */
class FileSizeAccumulator implements RemoteCopyHandler
{
	long totalSize;

	public void handleCopy(RemoteAccess ra, String srcDir, String srcFile)
	{
		totalSize += ra.getFileSize(srcDir + srcFile);
	}
}
