package com.ixdaria.backup;

import java.io.File;
import java.io.IOException;

/**
 * Opens the files of block files by path and answers for them: whether one exists, its length,
 * and deleting it.
 */
class BlockFileRegistry
{
	public final boolean contains(String path)
	{
		return exists(path);
	}

	public final boolean exists(String path)
	{
		return new File(path).exists();
	}

	public final long length(String path)
	{
		return new File(path).length();
	}

	public final boolean delete(String path)
	{
		return new File(path).delete();
	}

	public final BlockRandomAccessFile open(String path, String mode, byte expandSize, boolean create, int cacheBitSize, int cacheCount, boolean resetEof)
		throws IOException
	{
		return new BlockRandomAccessFile(new File(path), mode, expandSize, 0, cacheBitSize, cacheCount, resetEof);
	}
}
