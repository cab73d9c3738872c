package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BdbIndex;

import java.io.File;

/**
 * A table of backup file records kept in a file of its own, ordered by key.
 */
public class BackupFileMap extends BdbIndex
{
	public BackupFileMap(ClientContext lfs, File dir, String name, Class keyClass, Class valueClass, boolean create,
		boolean compressed, String accessMode, int blockSize, int cacheSize, short rowSize, int maxKeys, byte version,
		int treeOrder, int nodeCache)
	{
		super(lfs, dir, name, keyClass, valueClass, create, compressed, accessMode, blockSize, cacheSize, rowSize, maxKeys,
			version, treeOrder, nodeCache);
	}

	/** Opens a local table of the given key and record classes, made empty when create is set. */
	public static BackupFileMap open(File dir, String name, Class keyClass, Class valueClass, boolean create)
	{
		return new BackupFileMap(null, dir, name, keyClass, valueClass, create, false, "rw", 128, 64, (short) 64, 19,
			(byte) 9, 16, 1);
	}

	/** Opens a local table of string keys and rows. */
	public static BackupFileMap open(File dir, String name, boolean create)
	{
		return open(dir, name, KeyBase.class, BaseRecord.class, create);
	}
}
