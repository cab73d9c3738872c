package com.ixdaria.obc;

import com.ixdaria.afc.util.FileOps;

import java.io.File;

/**
 * Handles each pair by deleting, through FileOps, the path named by its dir argument.
 */
class FileDeleter implements PairHandler
{
	public void handlePair(String dir, String file)
	{
		File toDelete = new File(dir);
		FileOps.delete(toDelete);
	}
}
