package com.ixdaria.obc;

import com.ixdaria.encryptedio.BlockRandomAccessFile;

import java.io.File;
import java.io.IOException;

/**
 * A file read and written through blocks of 2^blockShift bytes, keeping at most cacheSize bytes of
 * blocks in memory.
 */
public class RandomAccessBuffer extends BlockRandomAccessFile
{
	public RandomAccessBuffer(File file, String mode, int blockShift, int cacheSize) throws IOException
	{
		super(file, mode, blockShift, cacheSize, 0);
	}
}
