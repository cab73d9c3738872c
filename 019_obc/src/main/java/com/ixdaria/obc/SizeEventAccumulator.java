package com.ixdaria.obc;

import java.io.IOException;

class SizeEventAccumulator implements ResultHandler
{
	long totalSize;

	public void handleResult(Datastore2 ds)
	{
	}

	public void handlePath(RemoteAccess ra, String path)
	{
		try
		{
			totalSize += ra.getFileSize(path);
		}
		catch (Exception e)
		{
			// getFileSize may still throw an undeclared IOException, which is ignored
			if (!(e instanceof IOException))
			{
				throw e;
			}
		}
	}
}
