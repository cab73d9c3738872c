/*
 * Keeps a disk-backed first-in, first-out list of BackupFile entries in a BackupFileBdb, keyed by
 * full path. A record stored under "ROOT_KEY" holds the head key as its next key and the tail key
 * as its previous key. open must run first to create the index and this root record. add appends
 * at the tail and isEmpty reads the head. Subclasses reach the index and the counter through the
 * static helpers.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BackupFileBdb;
import com.ixdaria.encryptedio.FileKey;

import java.io.File;

public abstract class  BackupFileList
{
	private static final String debugProperty = System.getProperty("com.ixdaria.obc.core.bset.file.BackupFileList.debug");
	private static final boolean debug    = "true".equalsIgnoreCase(debugProperty);

	private BackupFileBdb index;
  
	private int addCount = 0;
  
	public void open(File zeusCoreDir, String queueName)
	{
		int cachesize = 0x10000080;
		boolean readOnly = true;
		String mode = "rw";
		int leafMaxKeys = 128;
		short branchMaxKeys = 64;
		int minKeysPerPage = 18;
		byte intKeySize = 7;
		int longKeySize = 8;
		int leftMargin = 8;
		int rightMargin = 1000;
		int rightSplit = 999;

		index = new BackupFileBdb(null, zeusCoreDir, queueName, FileKey.class, BackupFile.class, 
	                              true, readOnly, mode, cachesize, leafMaxKeys, branchMaxKeys,
	                              minKeysPerPage, intKeySize, longKeySize,
	                              leftMargin, rightMargin, rightSplit);
								  
	    // Add ROOT KEY as the entry
		BackupFile entry = new BackupFile();	
		index.put(new FileKey("ROOT_KEY"), entry);
	}

	public synchronized void add(BackupFile entry)
	{
		// BackupFileQueue.dequeue shares this counter through incrementAddCount. The sync
		// therefore fires on the 4096th, 8192nd and later calls, with adds and dequeues counted
		// together.
		if (((++addCount) & 0x0fff) == 0) // sync every 4096 operations
			index.sync();  
		
		String newKey = entry.getFullPath();
		if (debug)
			System.out.println("Add Key "+newKey);

		// The root is read again from the index on each add, so its links reflect the last put.
		BackupFile indexRoot = (BackupFile)index.lookup(new FileKey("ROOT_KEY")).next();
		
		// get last key
		String lastKey =indexRoot.getPrevKey();
		if (debug)
			System.out.println("The last Key: "+lastKey);

		// When the tail link points at the root, the new entry becomes the head here and the tail
		// below.
		if ("ROOT_KEY".equals(lastKey)) 
		{
			if (debug)
				System.out.println("queue is empty just add to root");
			indexRoot.setNextKey(newKey);
		} 
		else
		{
			// get the last key record and modify it.
			if (debug)
				System.out.println("get the last key valus");
			BackupFile lastEntry = (BackupFile)index.lookup(new FileKey(lastKey)).next();
			if (debug)
				System.out.println("the last key value is :"+lastEntry.getFullPath());
			
			// The new entry is linked behind the old tail, and the old tail's next link is
			// rewritten to point at the new entry.
			entry.setPrevKey(lastKey);
			
			lastEntry.setNextKey(newKey);

			index.put(lastEntry, lastEntry);
		}

		if (debug)
			System.out.println("set to root as the last key");
		// write the ROOT key
		indexRoot.setPrevKey(newKey);
		index.put(indexRoot, indexRoot);	// insert the key
    
		// put the new key-entry to the queue
		index.put(new FileKey(newKey), entry);
	}
  
	public synchronized boolean isEmpty()
	{
	    try
	    {
			BackupFile indexRoot = (BackupFile)index.lookup(new FileKey("ROOT_KEY")).next();
			
			// The queue is empty when the head link points back at the root. Any exception from
			// the lookup also reports empty.
			if(indexRoot.getNextKey().equals("ROOT_KEY"))
				return true;
			else
				return false;
	    }
	    catch(Exception e)
	    {
			// a failed lookup is treated as an empty queue
	    }
	
		return true;
	}
  
	public synchronized  void flush()
	{
		if (index != null)
			index.flush();
	}

	public synchronized void close()
	{
		if (index != null)
			index.close();
	}
  
	public String toString()
	{
		return index.describe();
	}

	static boolean isDebug()
	{
		return debug;
	}

	static int incrementAddCount(BackupFileList list)
	{
		return ++list.addCount;
	}

	static BackupFileBdb getIndex(BackupFileList list)
	{
		return list.index;
	}
}
