/*
 * Pairs a BackupFile with an int index; ItemComparator orders these pairs by file alone and
 * ignores the index.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;

public class IndexedFile
{

	public IndexedFile(int index, BackupFile file)
	{
		this.index = index;
		this.file = file;
	}

	public int getIndex()
	{
		return index;
	}

	public BackupFile getFile()
	{
		return file;
	}

	private int index;
	private BackupFile file;
}
