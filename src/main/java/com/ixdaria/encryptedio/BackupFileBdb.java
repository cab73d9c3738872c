/*
 * Opens and closes BdbIndex tables. The static open methods chain from the shortest form to the
 * constructor, filling in default key and row classes, no compression and fixed table settings.
 * close passes to BdbIndex.close and turns its IOException into an unchecked one.
 */
package com.ixdaria.encryptedio;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A BdbIndex of backup files, index entries or their search and restore helpers.
 */
public class BackupFileBdb extends BdbIndex
{
	public BackupFileBdb(FileSystemProxy lfs, File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean compressed, String accessMode, int blockSize, int cacheSize, short rowSize, int maxKeys, byte version,
		int treeOrder, int nodeCache)
	{
		super(lfs, dir, name, keyClass, valueClass, create, compressed, accessMode, blockSize, cacheSize, rowSize, maxKeys,
			version, treeOrder, nodeCache);
	}

	public BackupFileBdb(FileSystemProxy lfs, File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean compressed, String accessMode, int blockSize, int cacheSize, short rowSize, int maxKeys, byte version,
		int treeOrder, int nodeCache, int maxMemoryRows, int minMemoryRows)
	{
		super(lfs, dir, name, keyClass, valueClass, create, compressed, accessMode, blockSize, cacheSize, rowSize, maxKeys,
			version, treeOrder, nodeCache, maxMemoryRows, minMemoryRows);
	}

	/** Commits and gives up the lock; a failure to write comes as an UncheckedIOException. */
	public synchronized void close()
	{
		try
		{
			super.close();
		}
		catch (IOException e)
		{
			// The wrapped IOException stays reachable through getCause, and callers of close need
			// no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/** A table of FileKey keys and FileRecord rows. */
	public static BackupFileBdb open(File dir, String name, boolean create)
	{
		return open(dir, name, FileKey.class, FileRecord.class, create);
	}

	public static BackupFileBdb open(File dir, String name, Class keyClass, Class valueClass, boolean create)
	{
		// Tables opened through this form are never compressed.
		return open(dir, name, keyClass, valueClass, create, false);
	}

	public static BackupFileBdb open(File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean compressed)
	{
		// No FileSystemProxy is passed. The settings go by constructor position: access "rw",
		// block and cache size 128, row size 64, 18 max keys, version 7, tree order 8 and node
		// cache 8.
		return new BackupFileBdb(null, dir, name, keyClass, valueClass, create, compressed, "rw", 128, 128, (short) 64, 18,
			(byte) 7, 8, 8);
	}
}
