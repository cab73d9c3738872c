package com.ixdaria.obc;

class SizeAccumulator implements PathHandler
{
	long totalSize;

	public void handlePath(RemoteAccess ra, String path)
	{
		totalSize += ra.getFileSize(path);
	}
}
