package com.ixdaria.obc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The buffered file of the index files keeps its blocks in a small cache: blocks pushed out of it
 * are written to disk, and what is read back is what was written.
 */
class RandomAccessStoreTest
{
	@TempDir
	File dir;

	@Test
	void blocksPushedOutOfTheCacheAreWrittenAndReadBack() throws Exception
	{
		File file = new File(dir, "index.dat");
		// 2 KB blocks, a 8 KB cache of 4 blocks, 64 KB written
		RandomAccessStore store = new RandomAccessStore(file, "rw", 11, -1, 13, true, 0);
		for (int i = 0; i < 16384; i++)
		{
			store.writeInt(i);
		}
		store.seek(4L * 100);
		assertEquals(100, store.readInt());
		store.seek(4L * 16000);
		assertEquals(16000, store.readInt());
		store.close();

		assertEquals(65536L, file.length());
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			for (int i = 0; i < 16384; i++)
			{
				assertEquals(i, in.readInt());
			}
		}
	}

	/**
	 * Unbuffered, as the redo log opens its streams: a read at the end of the file finds nothing
	 * and leaves the position where it was, so what is written next lands at the position the
	 * store reports.
	 */
	@Test
	void aReadAtTheEndOfAnUnbufferedFileLeavesItsPosition() throws Exception
	{
		File file = new File(dir, "redo.dat");
		RandomAccessStore store = new RandomAccessStore(file, "rw", false);
		store.writeInt(7);
		assertEquals(-1, store.read(new byte[4], 0, 4));
		assertEquals(4L, store.getFilePointer());
		store.writeInt(8);
		assertEquals(8L, store.getFilePointer());
		store.close();

		assertEquals(8L, file.length());
	}
}
